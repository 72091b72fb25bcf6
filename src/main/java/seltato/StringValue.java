package seltato;

import java.text.ParseException;

/**
* <pre>
*  StringValue ::= (Directory) String
* </pre>
* The element type is not interpreted; the string form of the ASN1 object
* is used as a whole.
*/
public class StringValue extends ValueNode {

    //  Attributes

    private String value;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    */
    public StringValue (Asn1ObjectIdentifier oid,
            boolean critical,
            Asn1Object value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
        super.content       = value;

        this.value = content.toString();
    } // StringValue



//  Overriding / implementing abstract methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append (value);

        return b.toString ();
    } // toIndentedString

} // StringValue
