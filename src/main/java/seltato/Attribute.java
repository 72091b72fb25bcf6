/*
 * An attribute node that splits a qualified name into prefix and local name. It resolves its
 * prefix through the namespace declarations of the Tag it belongs to. It has no children or
 * attributes, orders itself by namespace URI and then by local name, and prints as its raw value.
 */
package seltato;

public class Attribute extends Node implements Comparable, Qualified {
    private Tag namespaces;
    private String prefix;
    private String localName;
    private String value;

    public Attribute(Tag namespaces, String qName, String value) {
        this.namespaces = namespaces;

        this.value = value;

        // Splits at the first colon only when that colon is neither the first nor the last
        // character: 'xml:lang' gives prefix 'xml' and local name 'lang', while ':a' or 'a:' keep
        // the whole string as the local name with no prefix.
        int i = qName.indexOf(':');
        if ((i > 0) && ((i + 1) < qName.length())) {
            prefix = qName.substring(0, i);
            localName = qName.substring(i + 1);
        } else {
            prefix = null;
            localName = qName;
        }
    }

    public String getPrefix() {
        return this.prefix != null ? this.prefix : null;
    }

    /**
     * An unprefixed attribute gets an empty URI here instead of a lookup through the Tag.
     */
    public String getNamespaceUri() {
        return this.prefix != null ? this.namespaces.lookupNamespace(this.prefix) : "";
    }

    @Override
    public String lookupNamespace(String prefix) {
        return this.namespaces.lookupNamespace(prefix);
    }

    public String getLocalName() {
        return this.localName;
    }

    public String getQualifiedName() {
        return (null != this.prefix) ? (this.prefix + "" + this.localName) : this.localName;
    }

    public String getValue(boolean trim) {
        String v = this.value;

        if (trim) {
            v = Util.unescape(v);

            v = Util.replace(v, "", "");

            v = Util.replace(v, "", "");

            v = Util.replace(v, "", "");

            v = Util.replace(v, "\t", "");

            v = Util.replace(v, new String(new char[] {}), "");

            v = Util.replace(v, new String(new char[] {}), "");
        }

        return v;
    }

    @Override
    public NodeList getChildren() {
        return new NodeList();
    }

    @Override
    public NodeList getAttributes() {
        return new NodeList();
    }

    /**
     * Any non-attribute compares greater. Attributes order by namespace URI first, then by local
     * name.
     */
    public int compareTo(Object o) {
        if (!(o instanceof Attribute)) {
            return 1;
        }

        Attribute a = (Attribute) o;

        int i = getNamespaceUri().compareTo(a.getNamespaceUri());
        if (i != 0) {
            return i;
        }

        return getLocalName().compareTo(a.getLocalName());
    }

    @Override
    public String toString() {
        return getValue(false);
    }
}
