package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
* Decoder of BER (and so DER) encoded ASN.1 values. Universal types become Asn1Boolean,
* Asn1Integer, BigIntegerValue (ENUMERATED), Asn1OctetString, Asn1ObjectIdentifier,
* Asn1Ia5String, Asn1Time, Asn1Sequence (SEQUENCE and SET) or Asn1Primitive; application,
* context and private tags become Asn1Tagged. Constructed strings are joined and indefinite
* lengths resolved.
*/
public class Asn1Reader {

    /**
    * Decode exactly one ASN.1 object.
    *
    * @param   bytes   the encoding
    * @return  the object
    * @exception   ParseException   if the bytes are malformed, truncated or longer than the object
    */
    public static Asn1Object read (byte[] bytes) throws ParseException {
        ByteArrayInputStream in = new ByteArrayInputStream (bytes);
        Asn1Object object = next (in, bytes.length);
        if (in.available () > 0) {
            throw new ParseException ("There are " + in.available () + " bytes after the ASN.1 object",
                                      bytes.length - in.available ());
        }
        return object;
    } // read


    /**
    * Read one ASN.1 object from a stream.
    *
    * @param   in                  the stream
    * @param   maxLength           the largest length accepted for one value
    * @param   indefiniteAllowed   whether the indefinite length form is accepted
    * @return  the object
    * @exception   ParseException   if the data is malformed
    * @exception   IOException      if the stream fails or ends too early
    */
    public static Asn1Object read (InputStream in, int maxLength, boolean indefiniteAllowed)
                                  throws ParseException, IOException {
        Asn1Object object = readElement (in, maxLength, indefiniteAllowed);
        if (null == object) throw new ParseException ("Unexpected ASN.1 end-of-contents", 0);
        return object;
    } // read


    /**
    * @param   content   encoded objects one after the other
    * @return  the decoded objects
    * @exception   ParseException   if the bytes are malformed or truncated
    */
    static List<Asn1Object> readAll (byte[] content) throws ParseException {
        ByteArrayInputStream in = new ByteArrayInputStream (content);
        List<Asn1Object> objects = new ArrayList<Asn1Object> ();
        while (in.available () > 0) {
            objects.add (next (in, content.length));
        }
        return objects;
    } // readAll


    /**
    * Build a universal type from its value octets.
    *
    * @param   tagNo         the universal tag number
    * @param   constructed   whether the encoding is constructed
    * @param   content       the value octets
    * @return  the object
    * @exception   ParseException   if the value octets of a constructed encoding are malformed
    */
    static Asn1Object create (int tagNo, boolean constructed, byte[] content) throws ParseException {
        if (tagNo == 16 || tagNo == 17) return new Asn1Sequence (content, tagNo == 16);

        if (constructed && (tagNo == 4 || (tagNo >= 12 && tagNo <= 30))) {
            // BER constructed string: the value is the concatenation of the segments
            ByteArrayOutputStream value = new ByteArrayOutputStream ();
            for (Asn1Object segment : readAll (content)) {
                value.writeBytes (((Asn1Primitive)segment).content);
            }
            content = value.toByteArray ();
            constructed = false;
        }

        switch (tagNo) {
        case 1:  return new Asn1Boolean (content);
        case 2:  return new Asn1Integer (2, content);
        case 4:  return new Asn1OctetString (content);
        case 6:  return new Asn1ObjectIdentifier (content);
        case 10: return new BigIntegerValue (content);
        case 22: return new Asn1Ia5String (content);
        case 23: case 24: return new Asn1Time (tagNo, content);
        default: return new Asn1Primitive (tagNo, constructed, content);
        }
    } // create


    /**
    * @return  the next object of a byte array stream; truncation is a ParseException
    */
    private static Asn1Object next (ByteArrayInputStream in, int maxLength) throws ParseException {
        Asn1Object object;
        try {
            object = readElement (in, maxLength, true);
        } catch (IOException e) {
            throw new ParseException ("ASN.1 data is truncated", maxLength);
        }
        if (null == object) throw new ParseException ("Unexpected ASN.1 end-of-contents", maxLength - in.available ());
        return object;
    } // next


    /**
    * @return  the object, or null for an end-of-contents mark
    */
    private static Asn1Object readElement (InputStream in, int maxLength, boolean indefiniteAllowed)
                                          throws ParseException, IOException {
        int first = readByte (in);
        int tagNo = first & 0x1F;
        if (tagNo == 0x1F) {
            // high tag number: base 128, the last octet has bit 8 clear
            tagNo = 0;
            int b;
            do {
                b = readByte (in);
                tagNo = (tagNo << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        boolean constructed = (first & 0x20) != 0;

        int length = readByte (in);
        byte[] content;
        if (length == 0x80) {
            if (!indefiniteAllowed || !constructed) {
                throw new ParseException ("Indefinite ASN.1 length is not allowed here", 0);
            }
            // the elements up to the end-of-contents mark, taken into definite form
            ByteArrayOutputStream value = new ByteArrayOutputStream ();
            for (Asn1Object element; null != (element = readElement (in, maxLength, true)); ) {
                value.writeBytes (element.encode ());
            }
            content = value.toByteArray ();
        } else {
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 4) throw new ParseException ("ASN.1 length has " + count + " octets", 0);
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | readByte (in);
                }
            }
            if (length < 0 || length > maxLength) {
                throw new ParseException ("ASN.1 length " + length + " exceeds the limit " + maxLength, 0);
            }
            if (first == 0 && length == 0) return null;

            content = in.readNBytes (length);
            if (content.length < length) throw new EOFException ("ASN.1 value is truncated");
        }

        if ((first & 0xC0) != 0) {
            return new Asn1Tagged (tagNo, (first & 0x40) != 0, (first & 0x80) != 0, !constructed, content);
        }
        return create (tagNo, constructed, content);
    } // readElement


    private static int readByte (InputStream in) throws IOException {
        int b = in.read ();
        if (b < 0) throw new EOFException ("ASN.1 data ends too early");
        return b;
    } // readByte

} // Asn1Reader
