package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Class for naming authority and profession items
 * NamingAuthority ::= SEQUENCE {
 *   naming-authority-id Object Identifier OPTIONAL,
 *   naming-authority-url IA5String OPTIONAL,
 *   naming-authority-text DirectoryString OPTIONAL}
 */
public class NamingAuthority extends Asn1Object implements Asn1Encodable {

//  Attributes

    private Asn1Sequence fSequence;
    private Asn1ObjectIdentifier authorityId;
    private Asn1Object authorityUrl;
    private Asn1Object authorityText;


//  Constructors

    /**
    * Constructor
    *
    * @param   sequence the ASN.1 sequence
    */
    public NamingAuthority (Asn1Sequence sequence) throws ParseException {
        fSequence = sequence;

        int i = 0;

        if (sequence.size() > i) {
            Asn1Object item = sequence.get(i);
            if (item instanceof Asn1ObjectIdentifier) {
                authorityId = (Asn1ObjectIdentifier)item; i++;
            }

            if (sequence.size() > i) {
                item = sequence.get(i);
                if (item instanceof Asn1Ia5String) {
                    authorityUrl = item; i++;
                }

                if (sequence.size() > i) {
                    authorityText = sequence.get(i);
                 }
            }
        }
    } // NamingAuthority


//  Overriden methods

    /**
    * @return  This object in byte representation
    */    
    @Override
    public byte[] encode() {
        return fSequence.encode();
    } // encode


    /**
    * Write the DER representation of this object into the supplied stream.
    *
    * @param   out the stream to write the byte representation to
    * @exception   IOException thrown when an io error occures
    */
    @Override
    public void writeTo (OutputStream out) throws IOException {
        fSequence.writeTo (out);
    } // writeTo


    /**
    * @return the value length, same as encoding value length
    */
    @Override
    public long getValueLength() { return fSequence.getValueLength(); }


    /**
    * @return the encoded length, same as encoding size
    */
    @Override
    public long getEncodedLength() { return fSequence.getEncodedLength(); }


    /**
    * @return a string representation of this object
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab = indent + "    ";

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append ("{\n");

        if (null != authorityId) {
            b.append (tab + "namingAuthorityId = " + authorityId.toString () + "\n");
        }
        if (null != authorityUrl) {
            b.append (tab + "namingAuthorityUrl = " + authorityUrl.toString () + "\n");
        }
        if (null != authorityText) {
            b.append (tab + "namingAuthorityText = " + authorityText.toString () + "\n");
        }

        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString

} // NamingAuthority
