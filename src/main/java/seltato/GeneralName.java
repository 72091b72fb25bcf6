package seltato;

import java.text.ParseException;

/**
* GeneralName (RFC 5280), built from the tagged alternative of the CHOICE:
* [1] rfc822Name, [2] dNSName and [6] uniformResourceIdentifier (IA5String), [4] directoryName
* (Name, explicitly tagged as a CHOICE), [8] registeredID; the others are shown in hex.
*/
public class GeneralName {

//  Attributes

    private static final String[] TYPES = { "otherName", "rfc822Name", "dNSName", "x400Address",
        "directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

    private String type;
    private String value;


//  Constructors

    /**
    * Constructor
    *
    * @param   tagged   the chosen alternative
    * @exception   ParseException   on unknown tag or a malformed value
    */
    public GeneralName (Asn1Tagged tagged) throws ParseException {
        int tag = tagged.getTag ();
        if (tag < 0 || tag >= TYPES.length) {
            throw new ParseException ("Unknown tag in GeneralName: " + tag, tag);
        }
        type = TYPES[tag];

        switch (tag) {
        case 1: case 2: case 6:
            value = tagged.getObject (22).toString ();
            break;
        case 4:
            value = new X500Name ((Asn1Sequence)tagged.getObject ()).toIndentedString ("", false);
            break;
        case 8:
            value = tagged.getObject (6).toString ();
            break;
        default:
            value = HexUtil.toHex (tagged.getBytes ());
        }
    } // GeneralName


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @param   firstlineIndent  whether the line starts with the indentation
    * @return          String representing this Object
    */
    public String toIndentedString (String indent, boolean firstlineIndent) {
        return (firstlineIndent ? indent : "") + type + " = " + value;
    } // toIndentedString

} // GeneralName
