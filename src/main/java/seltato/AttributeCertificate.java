package seltato;

import java.text.ParseException;

/**
*<pre>
* AttributeCertificate ::= SEQUENCE {
*      acinfo               AttributeCertificateInfo,
*      signatureAlgorithm   AlgorithmIdentifier,
*      signatureValue       BIT STRING }
* AttributeCertificateInfo ::= SEQUENCE {
*      version, holder, issuer, signature, serialNumber INTEGER,
*      attrCertValidityPeriod SEQUENCE { notBeforeTime, notAfterTime GeneralizedTime },
*      attributes SEQUENCE OF Attribute, ... }   (RFC 5755)
*</pre>
*/
public class AttributeCertificate {

//  Attributes

    private Asn1Object holder;
    private Asn1Integer serialNumber;
    private Asn1Time notBefore;
    private Asn1Time notAfter;
    private Asn1Sequence attributes;


    /**
    * Constructor
    *
    * @param   encoded   the DER encoding
    * @exception   ParseException   if it cannot be decoded
    */
    public AttributeCertificate (byte[] encoded) throws ParseException {
        Asn1Sequence info = (Asn1Sequence)((Asn1Sequence)Asn1Reader.read (encoded)).get (0);

        holder       = info.get (1);
        serialNumber = (Asn1Integer)info.get (4);
        Asn1Sequence validity = (Asn1Sequence)info.get (5);
        notBefore    = (Asn1Time)validity.get (0);
        notAfter     = (Asn1Time)validity.get (1);
        attributes   = (Asn1Sequence)info.get (6);
    } // AttributeCertificate


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @param   firstlineIndent  whether the first line starts with the indentation
    * @return          String representing this Object
    */
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab = indent + "    ";

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append ("{\n");
        b.append (tab + "serialNumber = " + serialNumber + "\n");
        b.append (tab + "holder = " + holder.toIndentedString (tab, false) + "\n");
        b.append (tab + "notBefore = " + notBefore + "\n");
        b.append (tab + "notAfter = " + notAfter + "\n");
        b.append (tab + "attributes = \n" + attributes.toIndentedString (tab, true) + "\n");
        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString

} // AttributeCertificate
