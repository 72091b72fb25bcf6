package seltato;

import java.text.ParseException;
import java.util.Vector;

/**
*<pre>
* Admissions ::= SEQUENCE {
*      admissionAuthority [0]IMPLICIT GeneralName OPTIONAL,
*      admissions     SEQUENCE of Admission}
*</pre>
* The {@link Admission} objects do not have an explicit tag, so this is the way to be handled:
* If there is a [0] tag at the beginning, then <i>admissionAuthority</i> is present,
* else the next object must be the sequence of {@link Admission}s.
*/
public class Admissions  extends ValueNode {

//  Attributes

    private GeneralName admissionAuthority;
    private Admission[] admissionList;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   on unexpected tag or size value
    */
    public Admissions (Asn1ObjectIdentifier oid,
                       boolean critical,
                       Asn1Object value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
        super.content       = value;

        Asn1Sequence sequence = (Asn1Sequence)value; // throws ClassCastException on wrong class
        int ix = 0;

        // this one can be either a [0] or the Sequence of admissions
        Asn1Object obj = sequence.get(ix);

        if (obj instanceof Asn1Tagged) { // [0]
            admissionAuthority = new GeneralName((Asn1Tagged)obj); ix++;
        }

        // Read Admisson sequence.

        Vector admissionVector = new Vector(); // => array

        Asn1Sequence admSeq = (Asn1Sequence)sequence.get(ix);

        for (int i = 0; i < admSeq.size(); i++) {
            admissionVector.addElement(new Admission((Asn1Sequence)admSeq.get(i)));
        }

        admissionList = (Admission[])admissionVector.toArray (new
                             Admission[admissionVector.size()]);
    } // Admissions



    /**
    * @return the admissions
    */
    public Admission[] getAdmissionList() { return admissionList; }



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

        if (null != admissionAuthority) {
            b.append (tab + "admissionAuthority = " + admissionAuthority.toIndentedString (tab, false) + "\n");
        }

        boolean admlistHasMoreElements = admissionList.length > 1;
        b.append (tab + "admissions = \n");
        if (admlistHasMoreElements) b.append (tab + "{\n");

        for (int i = 0; i < admissionList.length; i++) {
            b.append (admissionList[i].toIndentedString (admlistHasMoreElements ? tab2 : tab, true) + "\n");
        }

        if (admlistHasMoreElements) b.append (tab + "}\n");
        b.append (indent + "}");

        return b.toString ();

    } // toIndentedString

} // Admissions
