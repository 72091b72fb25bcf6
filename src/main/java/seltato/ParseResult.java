/*
 * Pairs an element parsed by XmlParser with the offset just past its end in the string it was
 * parsed from.
 */
package seltato;

class ParseResult {
    private Element element;
    private int position;

    public ParseResult(Element element, int position) {
        this.element = element;
        this.position = position;
    }

    public Element getElement() {
        return this.element;
    }

    public int getPosition() {
        return this.position;
    }
}
