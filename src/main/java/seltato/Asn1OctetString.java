package seltato;

import java.io.IOException;

/**
* ASN.1 OCTET STRING
*/
public class Asn1OctetString extends Asn1Primitive {

    /**
    * Constructor
    *
    * @param   bytes   the octets
    */
    public Asn1OctetString (byte[] bytes) {
        super (4, bytes);
    } // Asn1OctetString


    /**
    * @return  the octets (not copied)
    * @exception   IOException   if the octets cannot be read
    */
    public byte[] getBytes () throws IOException {
        return content;
    } // getBytes

} // Asn1OctetString
