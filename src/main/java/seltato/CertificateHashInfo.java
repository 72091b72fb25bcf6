package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
* CertificateHashInfo := SEQUENCE {
*      hashAlgorithm HashAlgorithm,
*      certificateHash     OCTET STRING }.
*/
public class CertificateHashInfo extends ValueNode {

    //  Attributes

    private HashAlgorithm   hashAlgorithm;
    private byte[]          certificateHash;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   if an error occured
    * @exception   IOException   if an error occured
    */
    public CertificateHashInfo (Asn1ObjectIdentifier oid,
                                boolean critical,
                                Asn1Object value) throws ParseException, IOException {

        super.oid           = oid;
        super.critical      = critical;
	    super.content       = value;

        Asn1Sequence sequence = (Asn1Sequence)value;

        hashAlgorithm   = new HashAlgorithm ((Asn1Sequence)sequence.get(0));
        certificateHash = ((Asn1OctetString)sequence.get(1)).getBytes();
    } // CertificateHashInfo



//  Access methods

    public HashAlgorithm getHashAlgorithm () { return hashAlgorithm; }
    public byte[] getCertificateHash () { return certificateHash; }



//  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return          String representing this Object
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab  = indent + "    ";
        String tab2 = indent + "        ";

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);

        b.append ("{\n");
        b.append (tab + "hashAlgorithm = \n" + hashAlgorithm.toIndentedString (tab, true) + '\n');
        b.append (tab + "certificateHash = \n" + tab2 + HexUtil.toHex (certificateHash, ' ') + '\n');
        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString

} // CertificateHashInfo
