package seltato;

/**
 * Text content of an element, kept as it stands in the source (entities unresolved).
 */
public class TextNode extends Node {
    private String value;

    public TextNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * @return the text with its entities resolved
     */
    public String getText() {
        return Util.unescape(this.value);
    }

    public String toXml(int mode) {
        return this.value;
    }

    @Override
    public NodeList getChildren() {
        return new NodeList();
    }

    @Override
    public NodeList getAttributes() {
        return new NodeList();
    }

    @Override
    public Object clone() {
        return new TextNode(getValue());
    }
}
