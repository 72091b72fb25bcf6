package seltato;

/**
* ASN.1 IA5String; {@link #toString()} gives the text.
*/
public class Asn1Ia5String extends Asn1Primitive {

    Asn1Ia5String (byte[] content) {
        super (22, content);
    } // Asn1Ia5String

} // Asn1Ia5String
