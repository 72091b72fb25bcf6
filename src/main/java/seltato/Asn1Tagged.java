package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
* A context-, application- or private-class tagged ASN.1 value. Explicit tagging wraps the
* whole encoding of the tagged object; implicit tagging replaces its tag, so the value octets
* can only be read back with the type known ({@link #getObject(int)}).
*/
public class Asn1Tagged extends Asn1Object {

//  Attributes

    private final int tagNo;
    private final int tagClass;

    /** the tagged object; null when built from value octets */
    private final Asn1Object object;
    private final boolean implicit;

    /** the value octets; null when built from an object */
    private final byte[] content;
    private final boolean constructed;


//  Constructors

    /**
    * Constructor of a context-specific tag
    *
    * @param   object     the tagged object
    * @param   tagNo      the tag number
    * @param   implicit   true for implicit, false for explicit tagging
    */
    public Asn1Tagged (Asn1Object object, int tagNo, boolean implicit) {
        this (object, tagNo, false, true, implicit);
    } // Asn1Tagged


    /**
    * Constructor
    *
    * @param   object       the tagged object
    * @param   tagNo        the tag number
    * @param   application  application class (with context also: private class)
    * @param   context      context-specific class
    * @param   implicit     true for implicit, false for explicit tagging
    */
    public Asn1Tagged (Asn1Object object, int tagNo, boolean application, boolean context, boolean implicit) {
        this.tagNo       = tagNo;
        this.tagClass    = (application ? 0x40 : 0) | (context ? 0x80 : 0);
        this.object      = object;
        this.implicit    = implicit;
        this.content     = null;
        this.constructed = true;
    } // Asn1Tagged


    /**
    * Constructor from value octets
    *
    * @param   tagNo        the tag number
    * @param   application  application class (with context also: private class)
    * @param   context      context-specific class
    * @param   primitive    true for a primitive, false for a constructed encoding
    * @param   content      the value octets
    */
    public Asn1Tagged (int tagNo, boolean application, boolean context, boolean primitive, byte[] content) {
        this.tagNo       = tagNo;
        this.tagClass    = (application ? 0x40 : 0) | (context ? 0x80 : 0);
        this.object      = null;
        this.implicit    = false;
        this.content     = content;
        this.constructed = !primitive;
    } // Asn1Tagged



//  Methods

    /**
    * @return  the tag number
    */
    public int getTag () { return tagNo; }


    /**
    * @return  the value octets
    */
    public byte[] getBytes () {
        if (null != content) return content;

        byte[] inner = object.encode ();
        if (!implicit) return inner;

        int offset = getValueOffset (inner);
        byte[] value = new byte[inner.length - offset];
        System.arraycopy (inner, offset, value, 0, value.length);
        return value;
    } // getBytes


    /**
    * @return  the explicitly tagged object, decoded from the value octets
    * @exception   ParseException   if the value octets are not one ASN.1 object
    */
    public Asn1Object getObject () throws ParseException {
        if (null != object && !implicit) return object;
        return Asn1Reader.read (getBytes ());
    } // getObject


    /**
    * @param   universalTag   the universal tag the implicit tag replaces, e.g. 16 for SEQUENCE
    * @return  the implicitly tagged object, decoded from the value octets as that type
    * @exception   ParseException   if the value octets cannot be decoded as that type
    */
    public Asn1Object getObject (int universalTag) throws ParseException {
        return Asn1Reader.create (universalTag, isConstructed (), getBytes ());
    } // getObject


    private boolean isConstructed () {
        if (null == object) return constructed;
        return !implicit || (object.encode ()[0] & 0x20) != 0;
    } // isConstructed


    /**
    * @return  the offset of the value octets in an encoding
    */
    private static int getValueOffset (byte[] tlv) {
        int i = 1;
        if ((tlv[0] & 0x1F) == 0x1F) {
            while ((tlv[i++] & 0x80) != 0);
        }
        int length = tlv[i++] & 0xFF;
        return length > 0x80 ? i + (length & 0x7F) : i;
    } // getValueOffset



//  Overridden methods

    @Override
    public void writeTo (OutputStream out) throws IOException {
        if (null != object && !implicit) {
            writeHeader (out, tagClass | 0x20, tagNo, object.getEncodedLength ());
            object.writeTo (out);
        } else {
            byte[] value = getBytes ();
            writeHeader (out, tagClass | (isConstructed () ? 0x20 : 0), tagNo, value.length);
            out.write (value);
        }
    } // writeTo


    @Override
    public long getValueLength () {
        return null != object && !implicit ? object.getEncodedLength () : getBytes ().length;
    } // getValueLength


    @Override
    public long getEncodedLength () {
        long length = getValueLength ();
        return getHeaderLength (tagNo, length) + length;
    } // getEncodedLength


    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {
        String s = (firstlineIndent ? indent : "") + "[" + tagNo + "] ";
        if (isConstructed ()) {
            return s + new Asn1Sequence (getBytes (), true).toIndentedString (indent, false);
        }
        return s + HexUtil.toHex (getBytes ());
    } // toIndentedString

} // Asn1Tagged
