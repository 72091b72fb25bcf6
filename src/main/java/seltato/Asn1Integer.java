package seltato;

import java.math.BigInteger;

/**
* ASN.1 INTEGER
*/
public class Asn1Integer extends Asn1Primitive {

    /**
    * Constructor
    *
    * @param   value   the value
    */
    public Asn1Integer (BigInteger value) {
        this (2, value.toByteArray ());
    } // Asn1Integer


    Asn1Integer (int tag, byte[] content) {
        super (tag, content);
    } // Asn1Integer


    /**
    * @return  the value (two's complement of the value octets)
    */
    public BigInteger getValue () {
        return new BigInteger (content);
    } // getValue


    @Override
    public String toString () {
        return getValue ().toString ();
    } // toString

} // Asn1Integer
