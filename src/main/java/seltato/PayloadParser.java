package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
* CMS ContentInfo: the content with its content type.
* <pre>
* ContentInfo ::= SEQUENCE {
*      contentType  OBJECT IDENTIFIER,
*      content      [0] EXPLICIT ANY DEFINED BY contentType }
* </pre>
*/
public class PayloadParser extends Asn1Object {

//  Attributes

    private final Asn1ObjectIdentifier contentType;
    private final Asn1Sequence sequence;


//  Constructors

    /**
    * Constructor
    *
    * @param   contentType   the content type
    * @param   content       the content
    */
    public PayloadParser (Asn1ObjectIdentifier contentType, EncryptedPayload content) {
        this.contentType = contentType;
        sequence = new Asn1Sequence (true);
        sequence.add (contentType);
        sequence.add (new Asn1Tagged (content, 0, false));
    } // PayloadParser


    /**
    * Constructor
    *
    * @param   sequence   the ContentInfo
    */
    public PayloadParser (Asn1Sequence sequence) {
        this.contentType = (Asn1ObjectIdentifier)sequence.get (0);
        this.sequence    = sequence;
    } // PayloadParser



//  Methods

    /**
    * @return  the content, decoded by its content type
    * @exception   ParseException   if the content type is not supported or the content is malformed
    */
    public Asn1Object parse () throws ParseException {
        if (!contentType.isEqual (Asn1ObjectIdentifier.CONTENT_TYPE_OID)) {
            throw new ParseException ("Unsupported content type " + contentType.getId (), 0);
        }
        return new EncryptedPayload ((Asn1Sequence)((Asn1Tagged)sequence.get (1)).getObject ());
    } // parse



//  Overridden methods

    @Override
    public void writeTo (OutputStream out) throws IOException {
        sequence.writeTo (out);
    } // writeTo


    @Override
    public long getValueLength () { return sequence.getValueLength (); }


    @Override
    public long getEncodedLength () { return sequence.getEncodedLength (); }

} // PayloadParser
