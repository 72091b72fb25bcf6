/*
 * Turns XML bytes or text into an Element tree in stages. It decodes the bytes, strips comments
 * and normalizes line breaks, reads the XML declaration and skips a DOCTYPE. If the declared
 * encoding differs from the one used, it decodes the bytes again. It then parses elements
 * recursively from the first remaining tag. The root gets a Document as its parent, and errors
 * found here are thrown as ParseException with offset 0.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

public class XmlParser {
    /**
     * A null charset defaults to UTF-8. The bytes are passed on with the decoded text so that a
     * mismatched declaration can trigger a re-decode.
     */
    public static Element parse(byte[] xml, String encoding) throws ParseException {
        try {
            if (xml == null) {
                throw new ParseException("Cannot decode XML, because XML data is null.", 0);
            }

            if (encoding == null) {
                encoding = "UTF-8";
            }

            return decodeAndParse(new String(xml, encoding), xml, encoding, true);
        } catch (UnsupportedEncodingException e) {
            throw new ParseException(
                    "Cannot decode XML, because character set \"" + encoding + "\" is unknown: " + e, 0);
        }
    }

    public static Element parse(byte[] xml) throws ParseException {
        return parse(xml, "UTF-8");
    }

    public static Element decodeAndParse(String xml, byte[] xmlBytes, String encoding, boolean retryIfEncodingNotUtf8)
            throws ParseException {
        // Strip comments and turn CR / CRLF line breaks into LF
        try {
            int length = xml.length();

            StringBuffer sb = new StringBuffer(length);

            int state = 0;
            int state_PARSING = 0;
            int state_IN_COMMENT = 1;

            int posFromXmlStream = 0;

            while (posFromXmlStream < length) {
                char c = xml.charAt(posFromXmlStream++);

                int previousPosFromXmlStream = posFromXmlStream;

                // Inside a comment every character is dropped. A '-' ends the comment only if the
                // next two characters are '-' and '>'; otherwise the position rewinds to just
                // after that '-'. So in '--->', the check at the first '-' fails and the one at
                // the second succeeds.
                if (state == state_IN_COMMENT) {
                    if (c == '-') {
                        if ((xml.charAt(posFromXmlStream++) == '-') && (xml.charAt(posFromXmlStream++) == '>')) {
                            state = state_PARSING;
                        } else {
                            posFromXmlStream = previousPosFromXmlStream;
                        }
                    }
                } else {
                    // A lone CR becomes LF and CRLF collapses to one LF, so 'a\r\nb' yields
                    // 'a\nb'.
                    if (c == '\r') {
                        sb.append('\n');

                        if ((posFromXmlStream < length) && (xml.charAt(posFromXmlStream) == '\n')) {
                            posFromXmlStream++;
                        }

                    } else if (c == '<') {
                        // Only '<!--' starts a comment; any other '<' is copied and the position
                        // rewinds so the characters after it are copied normally. A comment that
                        // is never closed drops the rest of the text.
                        if ((xml.charAt(posFromXmlStream++) == '!') && (xml.charAt(posFromXmlStream++) == '-')
                                && (xml.charAt(posFromXmlStream++) == '-')) {
                            state = state_IN_COMMENT;
                        } else {
                            sb.append(c);

                            posFromXmlStream = previousPosFromXmlStream;
                        }

                    } else {
                        sb.append(c);
                    }
                }
            }

            xml = sb.toString();
        } catch (Exception e) {
            Logger.logException(e);

            throw new ParseException("Couldnt remove comments or normalize linebreaks.", 0);
        }

        // Without a declaration the document is taken as UTF-8, so text decoded with any other
        // charset is decoded again as UTF-8 when retry is on.
        String documentEncoding = "UTF-8";

        int pos = 0;

        int i = xml.indexOf("<?xml");
        if (0 <= i) {
            int end = xml.indexOf("?>", i);
            if (0 > end) {
                throw new ParseException("End of XML version tag not found", 0);
            }

            String line = xml.substring(i + 2, end);

            pos = end + 2;

            Tag tag = new Tag(line);

            if (!tag.getLocalName().equals("xml")) {
                throw new ParseException("Invalid XML start line: " + line, 0);
            }

            String version = tag.getAttributeValue("version");
            if (!"1.0".equals(version)) {
                throw new ParseException("Unsupported XML version: " + line, 0);
            }

            documentEncoding = tag.getAttributeValue("encoding");
        }
        i = xml.indexOf("<!DOCTYPE", pos);
        if (0 <= i) {
            i = xml.indexOf(">", i);
            if (0 > i) {
                throw new ParseException("End of XML version tag not found", 0);
            }

            pos = i + ">".length();
        }
        // With retry on, text decoded with a charset other than the declared one (compared
        // ignoring case) is decoded again from the bytes. For example, parse(bytes, "UTF-8") on a
        // document declaring ISO-8859-1 re-decodes as ISO-8859-1, and the recursive pass finds
        // matching names and goes on.
        if ((retryIfEncodingNotUtf8) && (null != documentEncoding)) {
            if (null == encoding) {
                Logger.warning(
                        "Unknown which character set was used to decode the XML document. Will decode it again if its encoding is specified within the document.");

                // '<unknown>' matches no declared charset, so a null encoding forces a re-decode
                // whenever bytes are given.
                encoding = "<unknown>";
            }

            if (!encoding.equalsIgnoreCase(documentEncoding)) {
                if (null == xmlBytes) {
                    throw new ParseException("XML decoded with wrong character set (" + encoding + " instead of "
                            + documentEncoding + "), but original byte array is missing.", 0);
                }

                try {
                    return decodeAndParse(new String(xmlBytes, documentEncoding), xmlBytes, documentEncoding,
                            retryIfEncodingNotUtf8);
                } catch (UnsupportedEncodingException e) {
                    throw new ParseException("Unknown XML encoding " + documentEncoding + ": " + e, 0);
                }
            }
        }

        // Only the first element after pos is parsed, and anything after its end is not examined.
        // The Document parent lets getDocument and namespace lookups end there.
        Element root = parseElement(xml.substring(pos)).getElement();

        root.setParent(new Document(root));
        return root;
    }

    /**
     * Skips text before the first '<', parses that element, and returns it with the offset just
     * past its end in this string. Callers use that offset to move past child elements.
     */
    private static final ParseResult parseElement(String xml) throws ParseException {
        Element root = null;

        int start = xml.indexOf("<", 0);
        if (0 > start) {
            throw new ParseException("Start of XML tag not found in " + xml, 0);
        }

        int i = findTagEnd(xml, start);
        if (0 > i) {
            throw new ParseException("End of XML tag not found in " + xml, 0);
        }

        String line = xml.substring(start + "<".length(), i);

        i += ">".length();

        Tag tag = new Tag(line);

        String stop = null;

        String rest = null;
        int goodPos = i;

        if ((!tag.isEmpty()) && (!tag.isSelfClosing())) {
            stop = tag.getClosingTag();

            rest = xml.substring(i);
        }

        root = new Element(tag, null);

        if (null != stop) {
            int lt;
            int reducePos = 0;
            int consumed = 0;
            // Each pass trims rest by reducePos and adds it to consumed, which counts characters
            // after the opening tag. For <a>hi<b/></a>, with stop text </a> and <b/> parsing as
            // self-closing: goodPos starts at 3, the text 'hi' gives reducePos 2, and the child
            // returns 4. Then rest starts with </a>, so goodPos becomes 3 + 6 + 4 = 13, the full
            // length.
            while (true) {
                rest = rest.substring(reducePos);
                if (rest.length() == 0) {
                    throw new ParseException("Cannot find closing tag for " + line, 0);
                }

                if (rest.startsWith(stop)) {
                    goodPos += consumed + stop.length();
                    break;
                }

                lt = rest.indexOf("<");
                if (lt == 0) {
                    // The text between '<![CDATA[' and the first ']]' becomes a CData child;
                    // reducePos then skips the three characters of ']]>'.
                    if (rest.startsWith("<![CDATA[")) {
                        i = rest.indexOf("]]");
                        if (0 > i) {
                            throw new ParseException("No ]] found in CDATA section '" + rest + "'.", 0);
                        }

                        root.addText(new CData(rest.substring("<![CDATA[".length(), i)));

                        reducePos = i + "]]>".length();
                    } else {
                        ParseResult child = parseElement(rest);

                        root.addElement(child.getElement());

                        reducePos = child.getPosition();
                    }
                } else {
                    if (lt > 0)
                        reducePos = lt;
                    else {
                        reducePos = rest.length();
                    }

                    String content = rest.substring(0, reducePos);

                    root.addText(new TextNode(content));
                }

                consumed += reducePos;
            }
        }

        return new ParseResult(root, goodPos);
    }

    /**
     * Returns the index of the first '>' outside quotes, or -1. A quote toggles only its own kind
     * and opens only outside the other kind. So in <a t="x>y" u='"'>, both the '>' inside x>y and
     * the '"' inside single quotes are passed over.
     */
    private static final int findTagEnd(String xml, int start) {
        int length = xml.length();
        boolean inSingleQuote = false;

        boolean inDoubleQuote = false;

        for (int i = start; i < length; i++) {
            char c = xml.charAt(i);
            if ((c == '>') && (!inDoubleQuote) && (!inSingleQuote)) {
                return i;
            }
            if (c == '\'') {
                if (inSingleQuote)
                    inSingleQuote = false;
                else if (!inDoubleQuote) {
                    inSingleQuote = true;
                }
            }
            if (c == '"') {
                if (inDoubleQuote)
                    inDoubleQuote = false;
                else if (!inSingleQuote) {
                    inDoubleQuote = true;
                }
            }
        }
        return -1;
    }
}
