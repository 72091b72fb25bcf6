package seltato;

import java.math.BigInteger;

/**
* ASN.1 ENUMERATED: an integer value under universal tag 10.
*/
public class BigIntegerValue extends Asn1Integer {

    /**
    * Constructor
    *
    * @param   value   the value
    */
    public BigIntegerValue (BigInteger value) {
        super (10, value.toByteArray ());
    } // BigIntegerValue


    BigIntegerValue (byte[] content) {
        super (10, content);
    } // BigIntegerValue

} // BigIntegerValue
