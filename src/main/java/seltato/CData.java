/*
 * A text node that mode 1 serialization wraps in a CDATA section; other modes emit its text
 * unchanged.
 */
package seltato;

public class CData extends TextNode {
    public CData(String value) {
        super(value);
    }

    @Override
    public String toXml(int mode) {
        if (mode == 1) {
            return "<![CDATA[" + getValue() + "]]>";
        }
        return getValue();
    }

    @Override
    public Object clone() {
        return new CData(getValue());
    }
}
