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

    /** value octets of the OID commonName 2.5.4.3 */
    private static final byte[] COMMON_NAME = { 0x55, 0x04, 0x03 };

    private String name;
    private String commonName;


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

        // the last (most specific) common name of the RDNs
        for (int i = 0; i < sequence.size (); i++) {
            Asn1Sequence rdn = (Asn1Sequence)sequence.get (i);
            for (int j = 0; j < rdn.size (); j++) {
                Asn1Sequence attribute = (Asn1Sequence)rdn.get (j);
                if (((Asn1ObjectIdentifier)attribute.get (0)).isEqual (COMMON_NAME)) {
                    commonName = attribute.get (1).toString ();
                }
            }
        }
    } // X500Name


    /**
    * @return  the common name (CN), null if the name has none
    */
    public String getCommonName () { return commonName; }


    /**
    * @return  the name to show for the holder: the common name, the whole name if there is none
    */
    public String getDisplayName () {
        return null != commonName ? commonName : name;
    } // getDisplayName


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
