package seltato;

import java.text.ParseException;

/**
 * Procuration ::= ProcurationSyntax | ProcurationSyntaxWithCertRef
 * ProcurationSyntax ::= [3] IMPLICIT_TAG SEQUENCE {
 *   typeOfSubstitution [2] IMPLICIT_TAG PrintableString OPTIONAL
 *   substitutionName [4] IMPLICIT_TAG Name (defined in X.500)}
 * ProcurationSyntaxWithCertRef ::= [3] IMPLICIT_TAG SEQUENCE {
 *   typeOfSubstitution [2] IMPLICIT_TAG PrintableString OPTIONAL
 *   certRef [3] IMPLICIT_TAG CertificateRef,
 *   substitutionName [4] IMPLICIT_TAG Name (defined in X.500)}
 * The certRef variant is rejected.
*/
public class Procuration extends ValueNode {

//  Attributes

    /**
     * The substitution name
     */
    private X500Name name;

    /**
     * The type of substitution
     */
    private Asn1Object type;



//  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   on unexpected tag or size value
    */
    public Procuration (Asn1ObjectIdentifier oid,
            boolean              critical,
            Asn1Object           value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
        super.content       = value;

        Asn1Sequence sequence = (Asn1Sequence)value;

        // Counting from the end
        Asn1Object procurationSyntax = sequence.get(sequence.size()-1);
        if (procurationSyntax instanceof Asn1Sequence) {
            // CertRef

            boolean certRef = true;
            if (sequence.size() == 1) {
                Asn1Sequence seq = (Asn1Sequence)procurationSyntax;
                if (seq.size() > 0 && seq.get(0) instanceof Asn1Tagged) {
                    certRef = false;
                }
            }
            if (certRef) throw new ParseException ("Certificate extension: ISIS procuration: certRef not implemented", 0);

            // step into the nested sequence
            sequence = (Asn1Sequence)procurationSyntax;
            procurationSyntax = sequence.get(sequence.size()-1);
        }

        // Check tag [3]
        if (((Asn1Tagged)procurationSyntax).getTag() != 3) {
            throw new ParseException ("Certificate extension: ISIS procuration: wrong tag", 0);
        }
        procurationSyntax = ((Asn1Tagged)procurationSyntax).getObject();



        // A SEQUENCE within the tag means certRef
        if (procurationSyntax instanceof Asn1Sequence) {
            throw new ParseException ("Certificate extension: ISIS procuration: certRef not implemented", 0);
        }

        Asn1Tagged tagged = (Asn1Tagged)procurationSyntax;

        int tag = tagged.getTag();

        switch (tag) {
        case 4: // Name, explicitly encoded

            try {
                name  = new X500Name((Asn1Sequence)tagged.getObject());
            } catch (ClassCastException e) {
                Logger.log("Procuration: Trying implicit encoding for Name");
                name  = new X500Name((Asn1Sequence)tagged.getObject(16));
            }
            break;
        }



        // Optional type of substitution - second to last in the sequence
        if (sequence.size() > 1) {
            Asn1Tagged sub = (Asn1Tagged)sequence.get (sequence.size()-2);

            if (sub.getTag() == 2) { // tag number is 2
                type  = sub.getObject();
            }
        }
    } // Procuration



//  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return          String representing this Object
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab = indent + "    ";

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append ("{\n");

        if (type != null) {
            b.append (tab + "type = " + type.toIndentedString (tab, false));
            b.append ('\n');
        }
        b.append (name.toIndentedString (tab, true) + '\n');
        b.append (indent); b.append ('}');

        return b.toString ();
    } // toIndentedString

} // Procuration
