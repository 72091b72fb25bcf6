package seltato;

import java.text.ParseException;

/**
*<pre>
* Admission ::= SEQUENCE {
*      admissionAuthority [0] EXPLICIT GeneralName OPTIONAL,
*      namingAuthority    [1] EXPLICIT NamingAuthority OPTIONAL,
*      professionInfos    SEQUENCE OF ProfessionInfo }
*</pre>
*/
public class Admission {

//  Attributes

    private GeneralName admissionAuthority;
    private NamingAuthority namingAuthority;
    private ProfessionInfo[] professionInfos;


//  Constructors

    /**
    * Constructor
    *
    * @param   sequence the ASN.1 sequence
    * @exception   ParseException   on a malformed element
    */
    public Admission (Asn1Sequence sequence) throws ParseException {
        int i = 0;
        for (; sequence.get (i) instanceof Asn1Tagged; i++) {
            Asn1Tagged tagged = (Asn1Tagged)sequence.get (i);
            if (tagged.getTag () == 0) {
                admissionAuthority = new GeneralName ((Asn1Tagged)tagged.getObject ());
            } else {
                namingAuthority = new NamingAuthority ((Asn1Sequence)tagged.getObject ());
            }
        }

        Asn1Sequence infos = (Asn1Sequence)sequence.get (i);
        professionInfos = new ProfessionInfo[infos.size ()];
        for (int j = 0; j < professionInfos.length; j++) {
            professionInfos[j] = new ProfessionInfo ((Asn1Sequence)infos.get (j));
        }
    } // Admission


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

        if (null != admissionAuthority) {
            b.append (tab + "admissionAuthority = " + admissionAuthority.toIndentedString (tab, false) + "\n");
        }
        if (null != namingAuthority) {
            b.append (tab + "namingAuthority = \n" + namingAuthority.toIndentedString (tab, true) + "\n");
        }
        b.append (tab + "professionInfos = \n");
        for (int i = 0; i < professionInfos.length; i++) {
            b.append (professionInfos[i].toIndentedString (tab, true) + "\n");
        }
        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString

} // Admission
