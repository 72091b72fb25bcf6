package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
* Certificate choice: public key certificate or attribute certificate. <br>
* CertificateChoice := PublicKeyCertificate
* | AttributeCertificate }
* -- as implicitly tagged byte-strings or as a sequence
*
* AttributeCertificate        ::= OCTET STRING
* PublicKeyCertificate        ::= CertInfoSequence | CertInfoAsOctetString
* CertInfoAsOctetString       ::= OCTET STRING
*/
public class CertificateChoice  extends ValueNode {

    //  Attributes

    private CardCertificate publicKeyCertificate;
    private AttributeCertificate attributeCertificate;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   if parsing error occurred
    * @exception   IOException   if a parsing error occurred
    */
    public CertificateChoice (Asn1ObjectIdentifier oid,
            boolean critical,
            Asn1Object value)
                  throws ParseException, IOException {

        super.oid           = oid;
        super.critical      = critical;
        super.content       = value;

        if (value instanceof Asn1Tagged) {
            Asn1Tagged tagged = (Asn1Tagged)value;

            int tag = tagged.getTag();

            if (tag < 0 || tag > 1) {
                throw new ParseException ("Unknown tag in isis-req-cert: " + tag, tag);
            }

            byte[] b = ((Asn1OctetString)tagged.getObject()).getBytes();
            switch (tag) {
            case 0:
                publicKeyCertificate  = new CardCertificate (b);  // parse PublicKeyCertificate
                break;
            case 1:
                attributeCertificate  = new AttributeCertificate (b); // parse Attribute
                break;
            }
        } else {
            publicKeyCertificate   = new CardCertificate ((Asn1Sequence)value);  // parse
        }
    } // CertificateChoice


    public CardCertificate getPublicKeyCertificate () { return publicKeyCertificate; }



    //  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return  a string representing this value
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab = indent + "    ";

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append ("{\n");

        if (null != publicKeyCertificate) {
            b.append (tab + "publicKeyCertificate = " + publicKeyCertificate.toIndentedString (tab, true) + '\n');
        } else {
            b.append (tab + "attributeCertificate = " + attributeCertificate.toIndentedString (tab, true) + '\n');
        }
        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString

} // CertificateChoice
