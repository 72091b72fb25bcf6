/*
 * Keeps nodes in an untyped list in the order they were added or inserted, and get casts each one
 * back to Node.
 */
package seltato;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Nodes of the tree in document order.
 */
public class NodeList {
    private ArrayList nodes;

    public NodeList() {
        this.nodes = new ArrayList();
    }

    public void add(Node n) {
        this.nodes.add(n);
    }

    /**
     * Shifts the node at index and those after it one place on; an index equal to size appends.
     */
    public void insert(int index, Node n) {
        this.nodes.add(index, n);
    }

    public void addAll(NodeList nl) {
        this.nodes.addAll(nl.nodes);
    }

    public Node get(int index) {
        return (Node) this.nodes.get(index);
    }

    public int size() {
        return this.nodes.size();
    }

    public int indexOf(Object o) {
        return this.nodes.indexOf(o);
    }

    public boolean contains(Object o) {
        return this.nodes.contains(o);
    }

    public Iterator iterator() {
        return this.nodes.iterator();
    }

    /**
     * Every node held must be an Element, otherwise toArray throws ArrayStoreException.
     */
    public Element[] toElementArray() {
        return (Element[]) this.nodes.toArray(new Element[this.nodes.size()]);
    }
}
