/*
 * An element node that owns a Tag holding its name, attributes and namespace declarations, plus an
 * ordered list of child elements and text nodes. Adding a child sets the child's parent and marks
 * the tag non-empty. Namespace resolution climbs parents through their tag maps and stops at the
 * Document. Serialization recurses through serialize and serializeChildren: each element hands its
 * children a copy of the incoming in-scope namespace map, extended with what its own opening tag
 * declared.
 */
package seltato;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Element extends ContainerNode implements Qualified {
    private Tag tag;
    private NodeList children;

    /**
     * Links the tag back to this element; a non-null value becomes the first text child.
     */
    public Element(Tag tag, String value) {
        this.children = new NodeList();

        this.tag = tag;

        this.tag.setElement(this);

        if (null != value) {
            addText(new TextNode(value));
        }
    }

    public Element(String prefix, String localName) {
        this.children = new NodeList();

        this.tag = new Tag(this, prefix, localName, false);
    }

    /**
     * Used by clone, which assigns the tag afterwards.
     */
    protected Element() {
        this.children = new NodeList();
    }

    /**
     * Sets the child's parent and marks the tag non-empty, so serialization emits a closing tag.
     */
    public void addElement(Element e) {
        this.children.add(e);

        e.setParent(this);

        this.tag.setEmpty(false);
    }

    public void addText(TextNode text) {
        this.children.add(text);

        text.setParent(this);

        this.tag.setEmpty(false);
    }

    public int getChildCount() {
        return this.children.size();
    }

    @Override
    public NodeList getChildren() {
        return this.children;
    }

    public Iterator childIterator() {
        return this.children.iterator();
    }

    /**
     * Matches the local name case-insensitively, under any prefix.
     */
    public boolean hasChild(String localName) {
        Element[] es = findChildren(null, localName);

        return (es != null) && (es.length > 0);
    }

    /**
     * Returns null when nothing matches; more than one case-insensitive match throws.
     */
    public Element getChild(String prefix, String localName) throws ParseException {
        Element[] es = findChildren(prefix, localName);

        if (null == es) {
            return null;
        }

        if (es.length > 1) {
            throw new ParseException("There is another child named " + localName, 0);
        }

        return es[0];
    }

    /**
     * Looks at direct element children only, in order. A null prefix or a null name matches
     * anything, and no match gives null rather than an empty array.
     */
    public Element[] findChildren(String prefix, String localName) {
        NodeList nl = new NodeList();

        for (Iterator it = this.children.iterator(); it.hasNext(); ) {
            Object o = it.next();

            if ((o instanceof Element)) {
                Element e = (Element) o;

                boolean nameMatches = localName != null ? localName.equalsIgnoreCase(e.getLocalName()) : true;

                boolean prefixMatches = prefix != null ? prefix.equalsIgnoreCase(e.getPrefix()) : true;

                if ((nameMatches) && (prefixMatches)) {
                    nl.add(e);
                }
            }
        }

        if (nl.size() == 0) {
            return null;
        }

        return nl.toElementArray();
    }

    /**
     * Only the first text child is returned, so getText ignores later text nodes, such as text
     * that follows a child element.
     */
    public TextNode getFirstText() {
        for (Iterator it = this.children.iterator(); it.hasNext(); ) {
            Object o = it.next();

            if ((o instanceof TextNode)) {
                return (TextNode) o;
            }
        }

        return null;
    }

    @Override
    public NodeList getAttributes() {
        NodeList nl = new NodeList();

        for (Iterator it = this.tag.attributeEntryIterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            nl.add((Attribute) entry.getValue());
        }

        return nl;
    }

    /**
     * Requires a parent that holds this element. Following siblings run from just after this
     * element to the end, and preceding ones from the first sibling up to this element, both in
     * document order. With descendants, each sibling is followed by its own subtree. For the root,
     * the parent is the Document, whose only child is the root, so both lists are empty.
     */
    @Override
    protected NodeList getSiblingsAxis(boolean following, boolean descendants) {
        ContainerNode parent = getParent();
        NodeList siblings = parent.getChildren();

        int pos = siblings.indexOf(this);
        if (0 > pos) {
            throw new IllegalArgumentException("Did not find myself in the list of siblings.");
        }

        NodeList ret = new NodeList();

        int firstPos = following ? pos + 1 : 0;

        int endPos = following ? siblings.size() : pos;

        for (int i = firstPos; i < endPos; i++) {
            Node sibling = siblings.get(i);

            ret.add(sibling);

            if (descendants) {
                ret.addAll(sibling.getDescendants());
            }
        }

        return ret;
    }

    /**
     * Starts in mode 1 with a fresh namespace map and no filter.
     */
    @Override
    public String toXml() throws ParseException {
        return serialize(null, new HashMap(), 1);
    }

    public String serialize(NodeList filter, Map inScopeDefaultNamespaces, int mode) throws ParseException {
        // Adds an empty-prefix key if absent before the tag reads the map; this writes into the
        // caller's map itself, which for a child is the copy its parent built.
        if (!inScopeDefaultNamespaces.containsKey("")) {
            inScopeDefaultNamespaces.put("", "");
        }

        TreeSet namespacesUsedInThisElement = null;
        // Only mode 3 gathers the prefixes used by this element and its attributes; other modes
        // pass null to the tag.
        if (mode == 3) {
            namespacesUsedInThisElement = new TreeSet();

            collectPrefixes(namespacesUsedInThisElement);
        }

        // Whatever getOpeningTag stores here is added to the children's scope below.
        LinkedHashMap namespacesDeclaredInThisElement = new LinkedHashMap();
        String openingTag = this.tag.getOpeningTag(inScopeDefaultNamespaces, namespacesUsedInThisElement, mode,
                namespacesDeclaredInThisElement);

        // A separate map per element keeps this element's declarations visible to its descendants
        // but not to its siblings, which share the incoming map.
        HashMap inScopeDefaultNamespacesForChildren = new HashMap();

        inScopeDefaultNamespacesForChildren.putAll(inScopeDefaultNamespaces);
        inScopeDefaultNamespacesForChildren.putAll(namespacesDeclaredInThisElement);

        String xml = serializeChildren(filter, inScopeDefaultNamespacesForChildren, mode);

        String closingTag = null;

        // In mode 1 an empty element gets no separate closing tag
        if ((!this.tag.isEmpty()) || (mode != 1)) {
            closingTag = this.tag.getClosingTag();
        }

        int length = openingTag.length() + (null == xml ? 0 : xml.length());

        length += (null == closingTag ? 0 : closingTag.length());

        StringBuffer sb = new StringBuffer(length);
        sb.append(openingTag);
        if (xml != null) {
            sb.append(xml);
        }

        if (null != closingTag) {
            sb.append(closingTag);
        }

        return sb.toString();
    }

    /**
     * On failure it logs the exception and returns an error message instead of throwing.
     */
    @Override
    public String toString() {
        try {
            return toXml();
        } catch (ParseException e) {
            Logger.logException(e);
            return "Could not encode this XML element: " + e;
        }
    }

    public String getPrefix() {
        return this.tag.getPrefix();
    }

    public String getLocalName() {
        return this.tag.getLocalName();
    }

    public String getNamespaceUri(String prefix) {
        return this.tag.getAttributeValue(prefix);
    }

    public Iterator attributeIterator() {
        return this.tag.attributeIterator();
    }

    public void setAttribute(String name, String value) {
        this.tag.setAttribute(name, value);
    }

    public Attribute getAttribute(String name) {
        return this.tag.getAttribute(name);
    }

    public String getInnerXml() throws ParseException {
        return serializeChildren(null, new HashMap(), 1);
    }

    public String getText() {
        TextNode tn = getFirstText();

        return null == tn ? null : tn.getText();
    }

    public void setNamespace(String prefix, String namespaceUri) {
        this.tag.setNamespace(prefix, namespaceUri);
    }

    /**
     * When filter is non-null, only children it contains are written, and the same filter is
     * passed down the tree, so leaving out an element drops its whole subtree. Children that are
     * not elements are cast to TextNode.
     */
    public String serializeChildren(NodeList filter, Map inScopeDefaultNamespaces, int mode) throws ParseException {
        String xml;
        LinkedList xmls = new LinkedList();
        int length = 0;
        for (Iterator it = this.children.iterator(); it.hasNext(); ) {
            Object o = it.next();

            boolean serialize = true;
            if (null != filter) {
                serialize = filter.contains(o);
            }

            if (serialize) {
                if ((o instanceof Element)) {
                    Element e = (Element) o;

                    xml = e.serialize(filter, inScopeDefaultNamespaces, mode);
                } else {
                    TextNode tn = (TextNode) o;
                    xml = tn.toXml(mode);

                    // Outside mode 1 the text is unescaped and then rebuilt one character at a
                    // time, with &, <, > and carriage return each given their own output.
                    if (mode != 1) {
                        xml = Util.unescape(xml);

                        int len = xml.length();

                        StringBuffer sb = new StringBuffer(len);

                        for (int i = 0; i < len; i++) {
                            char c = xml.charAt(i);

                            if (c == '&') {
                                sb.append("");
                            } else if (c == '<') {
                                sb.append("");
                            } else if (c == '>') {
                                sb.append("");
                            } else if (c == '\r') {
                                sb.append("");
                            } else {
                                sb.append(c);
                            }

                        }

                        xml = sb.toString();
                    }
                }

                if (null == xml) {
                    Logger.error("null child content " + o.getClass().getName());
                }

                xmls.add(xml);

                length += xml.length();
            }
        }

        // The pieces are kept until the total length is known, so the buffer is sized once.
        StringBuffer childXmls = new StringBuffer(length);
        for (Iterator it = xmls.iterator(); it.hasNext(); ) {
            xml = (String) it.next();

            childXmls.append(xml);
        }

        return childXmls.toString();
    }

    /**
     * Deep copy in which children must be elements or text nodes. The tag and every child are
     * cloned, and each cloned child gets the copy as its parent. The copy itself has no parent, so
     * every namespace in scope here, inherited ones included, is declared on its tag to keep
     * prefixes resolvable.
     */
    @Override
    public Object clone() {
        Element e = new Element();

        e.tag = ((Tag) this.tag.clone());

        e.tag.setElement(e);

        Iterator it;
        e.children = new NodeList();
        for (it = this.children.iterator(); it.hasNext(); ) {
            Node n = (Node) it.next();

            n = (Node) ((n instanceof Element) ? ((Element) n).clone() : ((TextNode) n).clone());

            e.children.add(n);

            n.setParent(e);
        }

        TreeMap m = getNamespaces();
        for (it = m.keySet().iterator(); it.hasNext(); ) {
            String prefix = (String) it.next();

            e.setNamespace(prefix, (String) m.get(prefix));
        }

        return e;
    }

    /**
     * Ancestors' maps go in first and this tag's map last, so a prefix redeclared here overrides
     * the inherited URI. The Document's null map is skipped.
     */
    @Override
    public TreeMap getNamespaces() {
        TreeMap namespaces = new TreeMap();

        ContainerNode parent = getParent();
        if (null != parent) {
            TreeMap parentNamespaces = parent.getNamespaces();

            if (null != parentNamespaces) {
                namespaces.putAll(parentNamespaces);
            }
        }

        namespaces.putAll(this.tag.getNamespaces());

        return namespaces;
    }

    /**
     * An unprefixed element adds the empty string, while unprefixed attributes add nothing.
     */
    private final void collectPrefixes(Set prefixes) {
        String p = getPrefix();
        if (p == null) {
            prefixes.add("");
        } else {
            prefixes.add(p);
        }

        for (Iterator it = this.tag.attributeEntryIterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();

            p = ((Attribute) e.getValue()).getPrefix();

            if (null != p) {
                prefixes.add(p);
            }
        }
    }

    /**
     * Checks this tag's declarations, then the parent chain. The climb stops below the Document
     * because Document.lookupNamespace asks the root again, which would recurse without end. An
     * unresolved prefix gives null.
     */
    @Override
    public String lookupNamespace(String prefix) {
        String uri = (String) this.tag.getNamespaces().get(prefix);
        if (uri == null) {
            ContainerNode parent = getParent();
            if ((null != parent) && (!(parent instanceof Document))) {
                uri = parent.lookupNamespace(prefix);
            }
        }
        return uri;
    }
}
