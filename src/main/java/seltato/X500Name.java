package seltato;

import java.text.ParseException;
import java.util.Map;
import javax.security.auth.x500.X500Principal;

/**
* X.501 Name (RDNSequence), shown in RFC 1779 form, e.g. "CN=Max Muster, O=Praxis, C=DE".
*/
public class X500Name {

//  Attributes

    /** names of attribute types the JDK shows only as OIDs */
    private static final Map<String, String> KEYWORDS = Map.of (
        "2.5.4.4", "SURNAME", "2.5.4.42", "GIVENNAME", "2.5.4.5", "SERIALNUMBER", "2.5.4.12", "TITLE");

    private String name;


//  Constructors

    /**
    * Constructor
    *
    * @param   sequence   the RDNSequence
    * @exception   ParseException   if it is not a valid name
    */
    public X500Name (Asn1Sequence sequence) throws ParseException {
        try {
            name = new X500Principal (sequence.encode ()).getName (X500Principal.RFC1779, KEYWORDS);
        } catch (IllegalArgumentException e) {
            throw new ParseException ("Invalid X.500 name: " + e.getMessage (), 0);
        }
    } // X500Name


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @param   firstlineIndent  whether the line starts with the indentation
    * @return          String representing this Object
    */
    public String toIndentedString (String indent, boolean firstlineIndent) {
        return (firstlineIndent ? indent : "") + name;
    } // toIndentedString

} // X500Name
