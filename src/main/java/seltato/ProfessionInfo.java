package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * Class for naming authority and profession items
 * ProfessionInfo := SEQUENCE {
 *      namingAuthority      [0] IMPLICIT           NamingAuthority OPTIONAL,
 *      professionItems                             SEQUENCE OF DirectoryString,
 *      professionOids               SEQUENCE OF OBJECT IDENTIFIER OPTIONAL,
 *      registrationNumber                          PrintableString OPTIONAL,
 *      addProfessionInfo                           OCTET STRING OPTIONAL }.
*/
public class ProfessionInfo  extends Asn1Object implements Asn1Encodable {

//  Attributes

    private Asn1Sequence fSequence;
    private NamingAuthority namingAuthority;
    private Asn1Sequence professionItems;
    private Asn1Sequence professionOids;
    private Asn1Object registrationNumber;
    private Asn1OctetString addProfessionInfo;

    private String[] professionItemNames;



//  Constructors

    /**
    * Constructor
    *
    * @param   sequence the ASN.1 sequence
    */
    public ProfessionInfo (Asn1Sequence sequence) throws ParseException {
        fSequence = sequence;

        Asn1Object item = sequence.get(0);
        int i = 0;

        if (item instanceof Asn1Tagged) {
            namingAuthority  = new NamingAuthority((Asn1Sequence)((Asn1Tagged)item).getObject()); i++;
        }

        professionItems = (Asn1Sequence)sequence.get(i);

        // extract a list of Strings from the DirectoryStrings
        Vector stringVector = new Vector();
        for (int j = 0; j < professionItems.size(); j++) {
            stringVector.add (professionItems.get (j).toString());
        }
        professionItemNames = (String[])stringVector.toArray (new String[stringVector.size()]);

        i++;
        if (sequence.size() > i) {
            item = sequence.get(i);
            if (item instanceof Asn1Sequence) {
                professionOids = (Asn1Sequence)item; i++;
            }
            if (sequence.size() > i && !(sequence.get(i) instanceof Asn1OctetString)) {
                registrationNumber = sequence.get(i);   i++;
            }
            if (sequence.size() > i) {
                addProfessionInfo   = (Asn1OctetString)sequence.get(i);
            }
        }
    } // ProfessionInfo



    /**
    * @return the professionItemNames
    */
    public String[] getProfessionItemNames () { return professionItemNames; }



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

        if (null != namingAuthority) {
            b.append (tab + "namingAuthority = \n");
            b.append (namingAuthority.toIndentedString (tab, true) + "\n");
        }
        b.append (tab + "professionItems = \n");
        b.append (professionItems.toIndentedString (tab, true) + "\n");
        if (null != professionOids) {
            b.append (tab + "professionOids = \n");
            b.append (professionOids.toIndentedString (tab, true) + "\n");
        }
        if (null != registrationNumber) {
            b.append (tab + "registrationNumber = " + registrationNumber.toString () + "\n");
        }
        if (null != addProfessionInfo) {
            b.append (tab + "addProfessionInfo = " + addProfessionInfo.toString () + "\n");
        }

        b.append (indent + "}");
        return b.toString ();
    } // toIndentedString

} // ProfessionInfo
