package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
* ASN.1 SEQUENCE or SET (also SEQUENCE OF / SET OF); the elements keep their order.
*/
public class Asn1Sequence extends Asn1Object {

//  Attributes

    private final boolean sequence;
    private final List<Asn1Object> elements = new ArrayList<Asn1Object> ();


//  Constructors

    /**
    * Constructor of an empty SEQUENCE or SET
    *
    * @param   sequence   true for a SEQUENCE (tag 16), false for a SET (tag 17)
    */
    public Asn1Sequence (boolean sequence) {
        this.sequence = sequence;
    } // Asn1Sequence


    /**
    * Constructor
    *
    * @param   content    the value octets: the encoded elements one after the other
    * @param   sequence   true for a SEQUENCE, false for a SET
    * @exception   ParseException   if the elements cannot be decoded
    */
    public Asn1Sequence (byte[] content, boolean sequence) throws ParseException {
        this (sequence);
        elements.addAll (Asn1Reader.readAll (content));
    } // Asn1Sequence



//  Methods

    public Asn1Object get (int index) { return elements.get (index); }

    public int size () { return elements.size (); }

    public void add (Asn1Object element) { elements.add (element); }



//  Overridden methods

    @Override
    public void writeTo (OutputStream out) throws IOException {
        writeHeader (out, 0x20, sequence ? 16 : 17, getValueLength ());
        for (Asn1Object element : elements) {
            element.writeTo (out);
        }
    } // writeTo


    @Override
    public long getValueLength () {
        long length = 0;
        for (Asn1Object element : elements) {
            length += element.getEncodedLength ();
        }
        return length;
    } // getValueLength


    @Override
    public long getEncodedLength () {
        long length = getValueLength ();
        return getHeaderLength (16, length) + length;
    } // getEncodedLength


    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab = indent + "    ";

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append ("{\n");
        for (Asn1Object element : elements) {
            b.append (element.toIndentedString (tab, true) + "\n");
        }
        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString

} // Asn1Sequence
