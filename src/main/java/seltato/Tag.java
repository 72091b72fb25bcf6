/*
 * Turns the text of an XML start tag into a prefix, local name, attributes and namespace
 * declarations, or builds a tag from those parts, and writes it back as an opening or closing tag.
 * The parsing constructor walks the name and then each name="value" pair, sending xmlns and
 * xmlns:p into the namespace map and all other pairs into Attribute objects keyed by qualified
 * name. Both maps keep insertion order, which mode 1 output relies on. lookupNamespace and every
 * mode of getOpeningTag other than 1 call the owning Element, so that element must be set, by
 * constructor or setElement, before those calls.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Name, attributes and namespace declarations of an element: the text between "<" and ">" (or "<?" and "?>").
 */
public class Tag implements Qualified {
    /**
     * Owning element, used for namespace lookups and canonical output; null until it is set.
     */
    private Element element;
    private String prefix;
    private String localName;
    private boolean empty;
    /**
     * Records a source "/>"; empty can later change through setEmpty, and only empty decides
     * whether mode 1 writes "/>".
     */
    private boolean selfClosing;
    private LinkedHashMap attributes = new LinkedHashMap();
    private LinkedHashMap namespaces = new LinkedHashMap();

    /**
     * Example: "a:b x='1' xmlns:a=\"u\"/" gives selfClosing, prefix "a", local name "b", attribute
     * x=1 and namespace a to u.
     */
    public Tag(String content) throws ParseException {
        String s = content.trim();
        if (s.endsWith("/")) {
            this.selfClosing = true;
            this.empty = true;

            // The trailing "/" is cut off first so it is not read as part of the name or of the
            // last attribute.
            s = s.substring(0, s.length() - 1);
        }

        int length = s.length();
        int pos = endOfName(s, 0);
        // After trimming, pos is 0 only for empty content or content that starts with "=".
        if (pos == 0) {
            throw new ParseException("Missing tag name in <" + content + ">", 0);
        }

        setName(s.substring(0, pos));

        while (true) {
            pos = skipWhitespace(s, pos);
            if (pos >= length) {
                break;
            }

            int nameEnd = endOfName(s, pos);
            String qName = s.substring(pos, nameEnd);

            pos = skipWhitespace(s, nameEnd);
            // An empty name means "=" stood at pos; a name at the end, or one followed by anything
            // other than "=", has no value.
            if ((qName.length() == 0) || (pos >= length) || (s.charAt(pos) != '=')) {
                throw new ParseException("Attribute without value in <" + content + ">", pos);
            }

            pos = skipWhitespace(s, pos + 1);
            // A space stands in when the text ends after "=", so the quote check below fails.
            char quote = pos < length ? s.charAt(pos) : ' ';
            if ((quote != '"') && (quote != '\'')) {
                throw new ParseException("Attribute value not quoted in <" + content + ">", pos);
            }

            // The value runs to the next quote of the same kind, so the other quote character may
            // appear inside it.
            int end = s.indexOf(quote, pos + 1);
            if (0 > end) {
                throw new ParseException("End of attribute value not found in <" + content + ">", pos);
            }

            String value = s.substring(pos + 1, end);
            if (qName.equals("xmlns")) {
                setNamespace("", value);
            } else if (qName.startsWith("xmlns:")) {
                setNamespace(qName.substring("xmlns:".length()), value);
            } else {
                // Repeating a name replaces the earlier Attribute but keeps its place in the
                // insertion order.
                setAttribute(qName, value);
            }

            pos = end + 1;
        }
    }

    public Tag(Element element, String prefix, String localName, boolean empty) {
        this.element = element;
        this.prefix = prefix;
        this.localName = localName;
        this.empty = empty;
    }

    /**
     * Stops at "=", whitespace or the end, so "x=" yields the name "x".
     */
    private static int endOfName(String s, int pos) {
        while ((pos < s.length()) && (s.charAt(pos) != '=') && (!Character.isWhitespace(s.charAt(pos)))) {
            pos++;
        }
        return pos;
    }

    private static int skipWhitespace(String s, int pos) {
        while ((pos < s.length()) && (Character.isWhitespace(s.charAt(pos)))) {
            pos++;
        }
        return pos;
    }

    private void setName(String qName) {
        int i = qName.indexOf(':');
        // A colon at the start or the end does not split: ":x" and "x:" become the local name with
        // no prefix.
        if ((i > 0) && ((i + 1) < qName.length())) {
            this.prefix = qName.substring(0, i);
            this.localName = qName.substring(i + 1);
        } else {
            this.prefix = null;
            this.localName = qName;
        }
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getLocalName() {
        return this.localName;
    }

    private String getQualifiedName() {
        return (null != this.prefix) ? (this.prefix + ":" + this.localName) : this.localName;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isSelfClosing() {
        return this.selfClosing;
    }

    public void setAttribute(String qName, String value) {
        this.attributes.put(qName, new Attribute(this, qName, value));
    }

    public Attribute getAttribute(String qName) {
        return (Attribute) this.attributes.get(qName);
    }

    public String getAttributeValue(String qName) {
        Attribute a = getAttribute(qName);

        return null == a ? null : a.getValue(false);
    }

    /**
     * @return Map.Entry objects: qualified name, Attribute
     */
    public Iterator attributeEntryIterator() {
        return this.attributes.entrySet().iterator();
    }

    public Iterator attributeIterator() {
        return this.attributes.values().iterator();
    }

    /**
     * @param prefix "" for the default namespace
     */
    public void setNamespace(String prefix, String namespaceUri) {
        this.namespaces.put(prefix, namespaceUri);
    }

    /**
     * @return the namespaces declared in this tag: prefix ("" for the default namespace), URI
     */
    public Map getNamespaces() {
        return this.namespaces;
    }

    public String lookupNamespace(String prefix) {
        String uri = (String) this.namespaces.get(prefix);
        // Declarations on this tag come first; only an unknown prefix is passed on to the element.
        if ((null == uri) && (null != this.element)) {
            uri = this.element.lookupNamespace(prefix);
        }
        return uri;
    }

    /**
     * Mode 1 writes the tag as read. Other modes write it canonically: the namespaces in scope that inScope does
     * not hold yet (mode 3: only those of usedPrefixes), sorted by prefix, then the attributes sorted by namespace
     * URI and local name, and never "/>".
     *
     * @param inScope prefix and URI of the namespaces the enclosing output declares
     * @param usedPrefixes the prefixes this element uses (mode 3), else null
     * @param declared receives prefix and URI of each namespace declared here
     */
    public String getOpeningTag(Map inScope, Set usedPrefixes, int mode, Map declared) {
        StringBuffer sb = new StringBuffer("<").append(getQualifiedName());

        // Mode 1 writes only the namespaces declared in this tag, in source order.
        Map candidates = this.namespaces;
        if (mode != 1) {
            Map all = this.element.getNamespaces();

            // A TreeMap sorts the declarations by prefix, so "" comes first.
            candidates = new TreeMap();
            if (null == usedPrefixes) {
                candidates.putAll(all);
            } else {
                for (Iterator it = usedPrefixes.iterator(); it.hasNext(); ) {
                    String p = (String) it.next();
                    String uri = (String) all.get(p);

                    if (null != uri) {
                        candidates.put(p, uri);
                    } else if (p.length() == 0) {
                        candidates.put(p, "");
                    }
                }
            }
        }

        for (Iterator it = candidates.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String p = (String) e.getKey();
            String uri = (String) e.getValue();

            // In canonical modes a prefix already bound to the same URI in inScope is not
            // repeated; mode 1 writes every declaration.
            if ((mode != 1) && (uri.equals(inScope.get(p)))) {
                continue;
            }

            appendAttribute(sb, p.length() == 0 ? "xmlns" : "xmlns:" + p, uri);

            // The caller reads declared to know which bindings this tag added to the scope.
            declared.put(p, uri);
        }

        // Canonical order: Attribute.compareTo
        TreeMap sorted = new TreeMap();
        for (Iterator it = attributeEntryIterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();

            if (mode == 1) {
                appendAttribute(sb, (String) e.getKey(), ((Attribute) e.getValue()).getValue(false));
            } else {
                // Keyed by the Attribute so the TreeMap orders attributes for canonical output;
                // the value keeps the qualified name to write.
                sorted.put(e.getValue(), e.getKey());
            }
        }
        for (Iterator it = sorted.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();

            appendAttribute(sb, (String) e.getValue(), ((Attribute) e.getKey()).getValue(true));
        }

        // Canonical output always writes a separate closing tag, so only mode 1 uses "/>".
        sb.append(((mode == 1) && (this.empty)) ? "/>" : ">");

        return sb.toString();
    }

    private static void appendAttribute(StringBuffer sb, String name, String value) {
        // Double quotes unless the value holds one; for example a"b is written as x='a"b'.
        char quote = (0 > value.indexOf('"')) ? '"' : '\'';

        sb.append(' ').append(name).append('=').append(quote).append(value).append(quote);
    }

    public String getClosingTag() {
        return "</" + getQualifiedName() + ">";
    }

    @Override
    public Object clone() {
        // The clone shares the element but gets its own namespace map and new Attribute objects,
        // created by setAttribute with the clone as owner.
        Tag t = new Tag(this.element, this.prefix, this.localName, this.empty);

        t.selfClosing = this.selfClosing;
        t.namespaces.putAll(this.namespaces);

        for (Iterator it = attributeEntryIterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();

            t.setAttribute((String) e.getKey(), ((Attribute) e.getValue()).getValue(false));
        }

        return t;
    }
}
