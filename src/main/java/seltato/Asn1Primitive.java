package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
* A universal ASN.1 value held as its value octets. It is the base of the primitive types and
* the class the reader gives the universal types without a class of their own (NULL, BIT STRING,
* the character strings other than IA5String, ...).
*/
public class Asn1Primitive extends Asn1Object {

//  Attributes

    /** the universal tag number */
    protected final int tag;

    /** the value octets */
    protected final byte[] content;

    private final boolean constructed;


//  Constructors

    /**
    * Constructor
    *
    * @param   tag      the universal tag number
    * @param   content  the value octets
    */
    Asn1Primitive (int tag, byte[] content) {
        this (tag, false, content);
    } // Asn1Primitive


    Asn1Primitive (int tag, boolean constructed, byte[] content) {
        this.tag         = tag;
        this.constructed = constructed;
        this.content     = content;
    } // Asn1Primitive



//  Overridden methods

    @Override
    public void writeTo (OutputStream out) throws IOException {
        writeHeader (out, constructed ? 0x20 : 0, tag, content.length);
        out.write (content);
    } // writeTo


    @Override
    public long getValueLength () { return content.length; }


    @Override
    public long getEncodedLength () { return getHeaderLength (tag, content.length) + content.length; }


    /**
    * @return  the text of a character string or a time, the value octets in hex otherwise
    */
    @Override
    public String toString () {
        switch (tag) {
        case 12: return new String (content, StandardCharsets.UTF_8);       // UTF8String
        case 28: return new String (content, Charset.forName ("UTF-32BE"));  // UniversalString
        case 30: return new String (content, StandardCharsets.UTF_16BE);    // BMPString
        case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27:
            return new String (content, StandardCharsets.ISO_8859_1);
        default: return HexUtil.toHex (content);
        }
    } // toString

} // Asn1Primitive
