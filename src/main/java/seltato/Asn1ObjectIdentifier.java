package seltato;

/**
* ASN.1 OBJECT IDENTIFIER. The constants hold the value octets of an OID (without tag and
* length), as they also go into card commands.
*/
public class Asn1ObjectIdentifier extends Asn1Primitive {

//  Constants

    /** id-envelopedData 1.2.840.113549.1.7.3 */
    public static final byte[] CONTENT_TYPE_OID = {
        0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x07, 0x03 };

    /** rsaEncryption 1.2.840.113549.1.1.1 */
    public static final byte[] ALGORITHM_OID = {
        0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01 };

    /** id-AT 0.4.0.127.0.7.3.1.2.2 (authentication terminal) */
    public static final byte[] AUTHENTICATION_TERMINAL = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x02, 0x02 };

    /** id-ST 0.4.0.127.0.7.3.1.2.3 (signature terminal) */
    public static final byte[] SIGNATURE_TERMINAL = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x02, 0x03 };

    /** id-PACE-ECDH-GM-AES-CBC-CMAC-128 0.4.0.127.0.7.2.2.4.2.2 */
    public static final byte[] PACE_PROTOCOL = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02 };

    /** id-TA-ECDSA-SHA-256 0.4.0.127.0.7.2.2.2.2.3 */
    public static final byte[] TA_PROTOCOL = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x02, 0x02, 0x03 };

    /** id-CA-ECDH-AES-CBC-CMAC-128 0.4.0.127.0.7.2.2.3.2.2 */
    public static final byte[] CA_PROTOCOL = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x03, 0x02, 0x02 };

    /** CV certificate extension id-description 0.4.0.127.0.7.3.1.3.1 */
    public static final byte[] ID_EXTENSION = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x03, 0x01 };

    /** CV certificate extension id-sector 0.4.0.127.0.7.3.1.3.2 */
    public static final byte[] AUX_EXTENSION = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x03, 0x02 };

    /** certificate description type id-plainFormat 0.4.0.127.0.7.3.1.3.1.1 */
    public static final byte[] PERMISSION_DESCRIPTION = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x03, 0x01, 0x01 };



//  Constructors

    /**
    * Constructor
    *
    * @param   oid   the value octets, e.g. one of the constants
    */
    public Asn1ObjectIdentifier (byte[] oid) {
        super (6, oid);
    } // Asn1ObjectIdentifier



//  Methods

    /**
    * @param   oid   value octets
    * @return  true if this OID has these value octets
    */
    public boolean isEqual (byte[] oid) {
        return ByteArray.bytesEqual (content, oid);
    } // isEqual


    /**
    * @return  the dotted form, e.g. 1.2.840.113549.1.7.3
    */
    public String getId () {
        StringBuffer b = new StringBuffer ();
        long value = 0;
        for (int i = 0; i < content.length; i++) {
            value = (value << 7) | (content[i] & 0x7F);
            if ((content[i] & 0x80) == 0) {
                if (b.length () == 0) {
                    // the first subidentifier holds the first two arcs: 40 * X + Y
                    long first = Math.min (value / 40, 2);
                    b.append (first).append ('.').append (value - 40 * first);
                } else {
                    b.append ('.').append (value);
                }
                value = 0;
            }
        }
        return b.toString ();
    } // getId


    @Override
    public String toString () {
        return getId ();
    } // toString

} // Asn1ObjectIdentifier
