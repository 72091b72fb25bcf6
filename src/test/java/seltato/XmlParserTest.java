/*
 * Round-trips small XML documents through XmlParser: bytes are parsed into an Element tree, which
 * the tests navigate by prefix and local name, query for attributes and namespaces, and serialise
 * back with toXml. The remaining tests check that a clone gets copies of the child elements, that
 * the declared encoding decides how the bytes are decoded, and that an unclosed element raises
 * ParseException.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class XmlParserTest {

    @Test
    void parsesNavigatesAndSerialises() throws Exception {
        // The input mixes CRLF, lone CR and LF line ends, single- and double-quoted attributes,
        // entity references, a comment and a CDATA section. In the expected toXml output below,
        // every line end is LF, the declaration and the comment are gone, single quotes have
        // become double quotes and the entities stay escaped.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<r xmlns=\"urn:d\" xmlns:ds='urn:ds' Id='a1' n=\"x &amp; y\">\r\n"
                + " <ds:Sig ds:alg=\"rsa\">t &lt;1&gt;</ds:Sig>\r<!-- c --><e/>\r\n"
                + " <d><![CDATA[<raw>]]></d>\n</r>";
        Element r = XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8));

        Element sig = r.getChild("ds", "Sig");
        assertEquals("t <1>", sig.getText());
        assertEquals("urn:ds", sig.getAttribute("ds:alg").getNamespaceUri());
        assertEquals("rsa", sig.getAttribute("ds:alg").getValue(false));
        assertEquals("urn:d", r.getChild(null, "e").lookupNamespace(""));
        assertEquals("a1", r.getAttribute("Id").getValue(false));
        // With true, getValue resolves the entity reference, so the stored x &amp; y reads as x &
        // y.
        assertEquals("x & y", r.getAttribute("n").getValue(true));
        assertEquals("<raw>", r.getChild(null, "d").getText());
        assertTrue(r.hasChild("e"));
        // findChildren returns null rather than an empty result when nothing matches; e lies in
        // the default namespace, not in ds.
        assertNull(r.findChildren("ds", "e"));

        assertEquals("<r xmlns=\"urn:d\" xmlns:ds=\"urn:ds\" Id=\"a1\" n=\"x &amp; y\">\n"
                + " <ds:Sig ds:alg=\"rsa\">t &lt;1&gt;</ds:Sig>\n<e/>\n"
                + " <d><![CDATA[<raw>]]></d>\n</r>", r.getDocument().toXml());
    }

    @Test
    void aCloneHasItsOwnChildren() throws Exception {
        Element a = XmlParser.parse("<a><b>t</b></a>".getBytes(StandardCharsets.UTF_8));
        // The original child b keeps a as its parent, while the copy holds a different b object
        // with the same content.
        Element copy = (Element) a.clone();
        Element b = a.getChild(null, "b");
        assertSame(a, b.getParent());
        assertNotSame(b, copy.getChild(null, "b"));
        assertEquals("<a><b>t</b></a>", copy.toXml());
    }

    @Test
    void decodesByTheDeclaredCharset() throws Exception {
        byte[] xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>Gr\u00fc\u00dfe</a>"
                .getBytes(StandardCharsets.ISO_8859_1);
        // The bytes for ü and ß in ISO-8859-1 are not valid UTF-8, so the text comes out right
        // only if the parser decodes by the declared encoding.
        assertEquals("Gr\u00fc\u00dfe", XmlParser.parse(xml).getText());
    }

    @Test
    void unclosedElementIsAParseError() {
        byte[] xml = "<a><b>text</b>".getBytes(StandardCharsets.UTF_8);
        assertThrows(ParseException.class, () -> XmlParser.parse(xml));
    }
}
