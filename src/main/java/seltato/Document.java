/*
 * The top of a parsed tree, wrapping the root element: its only child is the root, it has no
 * attributes, and namespace lookup and serialization are passed to the root.
 */
package seltato;

import java.text.ParseException;
import java.util.TreeMap;

public class Document extends ContainerNode {
    private Element root;

    public Document(Element root) {
        this.root = root;
    }

    @Override
    public NodeList getAttributes() {
        return new NodeList();
    }

    @Override
    public NodeList getChildren() {
        NodeList l = new NodeList();

        l.add(this.root);

        return l;
    }

    @Override
    public String lookupNamespace(String prefix) {
        return this.root.lookupNamespace(prefix);
    }

    @Override
    public TreeMap getNamespaces() {
        // Returns null rather than a map; Element.getNamespaces skips it when merging ancestors.
        return null;
    }

    @Override
    public String toXml() throws ParseException {
        return this.root.toXml();
    }
}
