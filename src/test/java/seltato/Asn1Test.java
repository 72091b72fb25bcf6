/*
 * Round-trips ASN.1 objects through DER encoding and Asn1Reader, and checks the exact bytes of a
 * few encodings. Values are built either with the public constructors or, for the universal string
 * types, by reading a hand-made tag-length-value through string. Further tests feed BER with
 * indefinite lengths, truncated or over-long input and the bounded stream reading, and finally
 * print the Admissions, MonetaryAmount and Procuration structures to check the text they produce.
 * Each test builds its own data, so they share no state.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Asn1Test {

    /**
     * Parses space-separated hex pairs, so the expected bytes in the assertions can be written as
     * they would appear in a dump.
     */
    private static byte[] hex(String s) {
        return HexFormat.ofDelimiter(" ").parseHex(s);
    }

    /** A universal string type, built from its encoding (these types have no public constructor). */
    private static Asn1Object string(int tag, String text) throws ParseException {
        // Tag 12 (UTF8String) is encoded as UTF-8; every other tag is encoded as ISO-8859-1, one
        // byte per character.
        byte[] value = text.getBytes(tag == 12 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // The single length byte is the short DER length form, so this helper fits values shorter
        // than 128 bytes; the test texts are all well below that.
        return Asn1Reader.read(ByteArrays.concat(new byte[] { (byte) tag, (byte) value.length }, value));
    }

    @Test
    void everyTypeSurvivesEncodingAndDecoding() throws Exception {
        Asn1Sequence inner = new Asn1Sequence(true);
        inner.add(string(22, "abc"));
        inner.add(string(12, "\u00e4"));
        inner.add(string(23, "240229123000Z"));
        inner.add(string(24, "19991231235959Z"));
        Asn1Sequence set = new Asn1Sequence(false);
        set.add(new Asn1Boolean(true));
        set.add(new Asn1Integer(BigInteger.valueOf(-129)));
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(set);
        seq.add(new Asn1Integer(BigInteger.ONE.shiftLeft(70)));
        seq.add(new BigIntegerValue(BigInteger.valueOf(3)));
        seq.add(new Asn1OctetString(new byte[300]));
        seq.add(new Asn1ObjectIdentifier(Asn1ObjectIdentifier.CONTENT_TYPE_OID));
        seq.add(new Asn1Tagged(inner, 0, false));
        seq.add(new Asn1Tagged(new Asn1OctetString("pw".getBytes()), 1, true));
        seq.add(new Asn1Tagged(new Asn1Sequence(true), 24, true, false, true));

        byte[] der = seq.encode();
        // getEncodedLength must agree with the real encoding, because enclosing objects rely on it
        // to write their own length headers.
        assertEquals(der.length, seq.getEncodedLength());
        Asn1Sequence back = (Asn1Sequence) Asn1Reader.read(der);
        // Decoding and then encoding again must give the same bytes, so nothing is lost or
        // reordered when the object is read.
        assertArrayEquals(der, back.encode());

        // SET (0x31) of length 7: BOOLEAN true as 01 01 FF, then INTEGER -129 as two's complement
        // 0xFF7F, which needs two content bytes.
        assertArrayEquals(hex("31 07 01 01 FF 02 02 FF 7F"), back.get(0).encode());
        assertEquals(BigInteger.ONE.shiftLeft(70), ((Asn1Integer) back.get(1)).getValue());
        assertEquals(3, ((BigIntegerValue) back.get(2)).getValue().intValue());
        // BigIntegerValue encodes under tag 0x0A (ENUMERATED), not 0x02, while its value still
        // reads back as 3.
        assertArrayEquals(hex("0A 01 03"), back.get(2).encode());
        // 300 zero bytes need the long length form: 0x82 announces two length bytes, and 0x012C is
        // 300.
        assertArrayEquals(hex("04 82 01 2C"), Arrays.copyOf(back.get(3).encode(), 4));
        assertEquals("1.2.840.113549.1.7.3", back.get(4).toString());

        Asn1Tagged explicit = (Asn1Tagged) back.get(5);
        // 0xA0 is context-specific, constructed, tag 0: the explicit wrapper keeps the inner
        // SEQUENCE with its own header.
        assertEquals(0xA0, explicit.encode()[0] & 0xFF);
        Asn1Sequence innerBack = (Asn1Sequence) explicit.getObject();
        assertTrue(innerBack.get(0) instanceof Asn1Ia5String);
        assertEquals("abc", innerBack.get(0).toString());
        assertEquals("\u00e4", innerBack.get(1).toString());
        // UTCTime has a two-digit year, here read as 2024, and the leap day 29 February must
        // parse.
        assertEquals(Instant.parse("2024-02-29T12:30:00Z"), ((Asn1Time) innerBack.get(2)).getDate().toInstant());
        assertEquals(Instant.parse("1999-12-31T23:59:59Z"), ((Asn1Time) innerBack.get(3)).getDate().toInstant());

        Asn1Tagged implicit = (Asn1Tagged) back.get(6);
        // The implicit tag replaces the OCTET STRING header: 0x81 is context-specific primitive
        // tag 1, length 2, followed directly by the two content bytes.
        assertArrayEquals(hex("81 02 70 77"), implicit.encode());
        // An implicitly tagged object has lost its universal tag, so the caller names it, here 4
        // (OCTET STRING), to decode the content.
        assertEquals("pw", new String(((Asn1OctetString) implicit.getObject(4)).getBytes()));

        Asn1Tagged application = (Asn1Tagged) back.get(7);
        // 0x78 is application class 0x40 plus constructed 0x20 plus tag 24 (0x18); the empty
        // sequence gives length 00.
        assertArrayEquals(hex("78 00"), application.encode());
        assertEquals(24, application.getTag());
        // Tag 16 (SEQUENCE) reinterprets the implicit content; it is empty.
        assertEquals(0, ((Asn1Sequence) application.getObject(16)).size());
    }

    @Test
    void berIndefiniteLengthsAndConstructedStringsAreRead() throws Exception {
        // An indefinite SEQUENCE holds a constructed OCTET STRING in two segments of 2 and 1 bytes
        // and an indefinite explicit [0] around INTEGER 5, each closed by 00 00.
        Asn1Sequence seq = (Asn1Sequence) Asn1Reader.read(hex("30 80 24 80 04 02 61 62 04 01 63 00 00 A0 80 02 01 05 00 00 00 00"));
        // Re-encoding gives DER: the segments are joined into one 3-byte OCTET STRING and every
        // length becomes definite, 5 + 5 = 0x0A for the outer sequence.
        assertArrayEquals(hex("30 0A 04 03 61 62 63 A0 03 02 01 05"), seq.encode());
    }

    @Test
    void malformedInputIsAParseException() {
        // A valid 10-byte encoding whose declared length 8 matches its content exactly.
        byte[] der = hex("30 08 04 03 61 62 63 02 01 05");
        // Cuts after the tag, inside the header, inside the first element, and one byte short must
        // all be refused.
        for (int length : new int[] { 1, 2, 6, der.length - 1 }) {
            assertThrows(ParseException.class, () -> Asn1Reader.read(Arrays.copyOf(der, length)));
        }
        // One trailing byte after a complete object is refused as well.
        assertThrows(ParseException.class, () -> Asn1Reader.read(ByteArrays.concat(der, new byte[1])));
        // the LDAP reading: a length beyond the limit, and the indefinite form, are refused
        assertThrows(ParseException.class, () -> Asn1Reader.read(new ByteArrayInputStream(der), 7, false));
        assertThrows(ParseException.class, () -> Asn1Reader.read(new ByteArrayInputStream(hex("30 80 00 00")), 100, false));
    }

    @Test
    void admissionsPrintAuthorityNamingAuthorityAndProfession() throws Exception {
        Asn1Sequence name = new Asn1Sequence(true);
        // Country is added before common name; the printed name at 171 lists them in reverse,
        // common name first.
        name.add(rdn("55 04 06", string(19, "DE")));
        name.add(rdn("55 04 03", string(12, "\u00c4rztekammer")));

        Asn1Sequence namingAuthority = new Asn1Sequence(true);
        namingAuthority.add(new Asn1ObjectIdentifier(hex("2A 82 14 00 4C 04 1E")));
        namingAuthority.add(string(22, "http://example.org"));
        Asn1Sequence items = new Asn1Sequence(true);
        items.add(string(12, "\u00c4rztin"));
        Asn1Sequence oids = new Asn1Sequence(true);
        oids.add(new Asn1ObjectIdentifier(hex("2A 82 14 00 4C 04 1E")));
        Asn1Sequence professionInfo = new Asn1Sequence(true);
        professionInfo.add(items);
        professionInfo.add(oids);
        professionInfo.add(new Asn1OctetString(new byte[] { 1, 2 }));
        Asn1Sequence professionInfos = new Asn1Sequence(true);
        professionInfos.add(professionInfo);
        Asn1Sequence admission = new Asn1Sequence(true);
        admission.add(new Asn1Tagged(namingAuthority, 1, false));
        admission.add(professionInfos);
        Asn1Sequence contents = new Asn1Sequence(true);
        contents.add(admission);
        Asn1Sequence syntax = new Asn1Sequence(true);
        syntax.add(new Asn1Tagged(name, 4, false));
        syntax.add(contents);

        // The syntax is encoded and read back first, so the parser sees tagged objects exactly as
        // a reader would produce them.
        String text = new Admissions(null, false, Asn1Reader.read(syntax.encode())).toIndentedString("", false);
        // The explicit [4] around the name prints as directoryName.
        assertTrue(text.contains("admissionAuthority = directoryName = CN=\u00c4rztekammer, C=DE\n"), text);
        assertTrue(text.contains("namingAuthorityId = 1.2.276.0.76.4.30\n"), text);
        assertTrue(text.contains("namingAuthorityUrl = http://example.org\n"), text);
        assertTrue(text.contains("\u00c4rztin\n"), text);
        // The OCTET STRING {1, 2} is printed as hex.
        assertTrue(text.contains("addProfessionInfo = 0102\n"), text);
        // Optional fields that are absent from the ProfessionInfo are left out of the text.
        assertTrue(!text.contains("registrationNumber"), text);
    }

    private static Asn1Sequence rdn(String oid, Asn1Object value) {
        Asn1Sequence attribute = new Asn1Sequence(true);
        attribute.add(new Asn1ObjectIdentifier(hex(oid)));
        attribute.add(value);
        Asn1Sequence rdn = new Asn1Sequence(false);
        rdn.add(attribute);
        return rdn;
    }

    @Test
    void monetaryAmountAndProcurationPrintTheirValues() throws Exception {
        Asn1Sequence amount = new Asn1Sequence(true);
        amount.add(string(19, "EUR"));
        amount.add(new Asn1Integer(BigInteger.valueOf(25)));
        amount.add(new Asn1Integer(BigInteger.valueOf(3)));
        // Amount 25 and exponent 3 print as 25 * 10^3 = 25000, followed by the currency.
        assertEquals("25000 EUR", new MonetaryAmount(null, false, amount).toIndentedString("", false));
        // The string form "(EUR,100,0)" is accepted too: 100 * 10^0, with the given indent placed
        // in front.
        assertEquals("  100 EUR", new MonetaryAmount(null, false, string(19, "(EUR,100,0)")).toIndentedString("  ", true));

        Asn1Sequence name = new Asn1Sequence(true);
        name.add(rdn("55 04 03", string(12, "Erika Muster")));
        Asn1Sequence procuration = new Asn1Sequence(true);
        procuration.add(new Asn1Tagged(string(19, "Prokura"), 2, false));
        procuration.add(new Asn1Tagged(new Asn1Tagged(name, 4, false), 3, false));
        // The explicit [2] gives the type line, and the [4] name nested inside [3] prints as a
        // bare distinguished name; both sit in a brace block indented four spaces.
        assertEquals("{\n    type = Prokura\n    CN=Erika Muster\n}",
                new Procuration(null, false, Asn1Reader.read(procuration.encode())).toIndentedString("", false));
    }
}
