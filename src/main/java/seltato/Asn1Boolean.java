package seltato;

/**
* ASN.1 BOOLEAN
*/
public class Asn1Boolean extends Asn1Primitive {

    /**
    * Constructor
    *
    * @param   value   the value
    */
    public Asn1Boolean (boolean value) {
        super (1, new byte[] { (byte)(value ? 0xFF : 0) });
    } // Asn1Boolean


    Asn1Boolean (byte[] content) {
        super (1, content);
    } // Asn1Boolean


    /**
    * @return  the value; any nonzero octet is true
    */
    public boolean getValue () {
        return content[0] != 0;
    } // getValue


    @Override
    public String toString () {
        return String.valueOf (getValue ());
    } // toString

} // Asn1Boolean
