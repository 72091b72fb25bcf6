/*
 * Base of the tree: each node stores the container it belongs to, while subclasses supply children
 * and attributes. From these it builds pre-order descendant lists, ancestor lists, the owning
 * Document, and axis lists chosen by an integer code. Sibling axes are empty unless a subclass
 * such as Element overrides them. Namespace lookups default to asking the parent, so a node
 * without one cannot resolve prefixes.
 */
package seltato;

import java.util.Iterator;

public abstract class Node {
    private ContainerNode parent;

    public abstract NodeList getChildren();

    public NodeList getDescendants() {
        NodeList nl = new NodeList();

        collectDescendants(nl);

        return nl;
    }

    public abstract NodeList getAttributes();

    protected void collectDescendants(NodeList descendants) {
        for (Iterator it = getChildren().iterator(); it.hasNext(); ) {
            Node n = (Node) it.next();

            descendants.add(n);

            n.collectDescendants(descendants);
        }
    }

    public ContainerNode getParent() {
        return this.parent;
    }

    public void setParent(ContainerNode parent) {
        this.parent = parent;
    }

    /**
     * Codes: 1 ancestors, 2 self then ancestors, 3 attributes, 4 children, 5 descendants, 6 self
     * then descendants, 7 and 8 following siblings with and without their descendants, 9 rejected,
     * 10 a one-item list holding the parent, 11 and 12 preceding siblings with and without
     * descendants, 13 self. Any other code throws.
     */
    public NodeList getAxis(int axisName) {
        switch (axisName) {
            case 1:
                return getAncestors();
            case 2:
                NodeList aos = getAncestors();
                aos.insert(0, this);

                return aos;
            case 3:
                return getAttributes();
            case 4:
                return getChildren();
            case 5:
                return getDescendants();
            case 6:
                NodeList dos = getDescendants();
                dos.insert(0, this);

                return dos;
            case 7:
                return getSiblingsAxis(true, true);
            case 8:
                return getSiblingsAxis(true, false);
            case 9:
                throw new IllegalArgumentException("Namespace axis not supported.");
            case 10:
                NodeList pl = new NodeList();
                pl.add(getParent());

                return pl;
            case 11:
                return getSiblingsAxis(false, true);
            case 12:
                return getSiblingsAxis(false, false);
            case 13:
                NodeList sa = new NodeList();
                sa.add(this);

                return sa;
        }
        throw new IllegalArgumentException("Unsupported axis name type " + axisName);
    }

    /**
     * Climbs to the topmost ancestor and returns it only if it is a Document, so an element never
     * attached to a parsed tree, or a clone, gives null.
     */
    public Document getDocument() {
        Node n = this;

        while (true) {
            Node m = n.getParent();
            if (null == m)
                break;
            n = m;
        }

        return (n instanceof Document) ? (Document) n : null;
    }

    /**
     * Each parent is inserted at the front, so the list runs top-down: for b under r under a
     * Document it is [Document, r]. Code 2 then places the node itself before that list.
     */
    private final NodeList getAncestors() {
        NodeList list = new NodeList();
        Node n = this;

        while (true) {
            Node m = n.getParent();
            if (null == m) {
                break;
            }

            list.insert(0, m);

            n = m;
        }

        return list;
    }

    protected NodeList getSiblingsAxis(boolean following, boolean includeDescendants) {
        return new NodeList();
    }

    public String lookupNamespace(String prefix) {
        return getParent().lookupNamespace(prefix);
    }
}
