package seltato;

import java.text.ParseException;
import java.util.Date;

/**
* Implements the age restriction extension object.
*/
public class AgeRestriction extends ValueNode {

    //  Attributes

    private int minimumAge = -1;
    private boolean fullAge = true;
    private String countryCode;
    private Date dateOfBirth;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   on unexpected tag
    */
    public AgeRestriction (Asn1ObjectIdentifier oid,
                           boolean              critical,
                           Asn1Object           value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
	    super.content       = value;

        Asn1Tagged tagged   = (Asn1Tagged)value;

        switch (tagged.getTag()) {

        case 0: minimumAge = ((Asn1Integer)tagged.getObject (2)).getValue().intValue(); 
                        //  INTEGER (0..maxInt)
            break;
        case 1: Asn1Sequence seq = (Asn1Sequence)tagged.getObject (16);
                        //  Implicitly tagged SEQUENCE:
               int i = 0;
               if (seq.size() > 1) {
                   fullAge = ((Asn1Boolean)seq.get (i)).getValue(); ++i;
               } // optional fullAgeAtCountry := BOOLEAN DEFAULT TRUE
               countryCode = seq.get(i).toString ();
               break;
        case 2: dateOfBirth = ((Asn1Time)tagged.getObject (24)).getDate(); // DATE
                break;
        default: throw new ParseException ("unknown tag in decl. major.", tagged.getTag());
        }

    } // AgeRestriction



//  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return          String representing this Object
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);

        if (minimumAge >= 0) {
            b.append ("not younger than " + minimumAge);
        } else if (countryCode != null) {
            if (! fullAge) b.append ("NOT ");
            b.append ("full age at country " + countryCode);
        } else if (dateOfBirth != null) {
            b.append (dateOfBirth.toString ());
        }

        return b.toString ();

    } // toIndentedString

} // AgeRestriction
