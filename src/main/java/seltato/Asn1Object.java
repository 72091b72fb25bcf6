package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;

/**
* Base of every ASN.1 value. A subclass writes its DER encoding with {@link #writeTo};
* the byte form is taken from it.
*/
public abstract class Asn1Object {

//  Abstract methods

    /**
    * Write the DER representation of this object into the supplied stream.
    *
    * @param   out the stream to write the byte representation to
    * @exception   IOException thrown when an io error occures
    */
    public abstract void writeTo (OutputStream out) throws IOException;


    /**
    * @return the length of the value octets
    */
    public abstract long getValueLength ();


    /**
    * @return the length of the whole encoding: tag, length and value octets
    */
    public abstract long getEncodedLength ();



//  Methods

    /**
    * @return  This object in byte representation (DER)
    */
    public byte[] encode () {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try {
            writeTo (out);
        } catch (IOException e) {
            // a ByteArrayOutputStream does not throw, only a subclass can
            throw new UncheckedIOException (e);
        }
        return out.toByteArray ();
    } // encode


    /**
    * Return a String representing this Object
    *
    * @param   indent  the indentation of the lines
    * @param   firstlineIndent  whether the first line starts with the indentation
    * @return          String representing this Object
    * @exception   ParseException   if a value cannot be decoded
    */
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {
        return (firstlineIndent ? indent : "") + toString ();
    } // toIndentedString



//  Helpers for the subclasses

    /**
    * Write identifier and length octets.
    *
    * @param   out         the stream
    * @param   identifier  class and constructed bits of the first octet
    * @param   tagNo       the tag number
    * @param   length      the length of the value octets
    */
    static void writeHeader (OutputStream out, int identifier, int tagNo, long length) throws IOException {
        if (tagNo < 31) {
            out.write (identifier | tagNo);
        } else {
            out.write (identifier | 0x1F);
            for (int i = countDigits (tagNo, 7) - 1; i > 0; i--) {
                out.write (0x80 | ((tagNo >> (7 * i)) & 0x7F));
            }
            out.write (tagNo & 0x7F);
        }

        if (length < 0x80) {
            out.write ((int)length);
        } else {
            int n = countDigits (length, 8);
            out.write (0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write ((int)(length >> (8 * i)));
            }
        }
    } // writeHeader


    /**
    * @return the number of identifier and length octets for the given tag number and value length
    */
    static long getHeaderLength (int tagNo, long length) {
        return (tagNo < 31 ? 1 : 1 + countDigits (tagNo, 7))
               + (length < 0x80 ? 1 : 1 + countDigits (length, 8));
    } // getHeaderLength


    private static int countDigits (long value, int bits) {
        int n = 1;
        while ((value >> (bits * n)) != 0) n++;
        return n;
    } // countDigits

} // Asn1Object
