package seltato;

import java.text.ParseException;

/**
* Value holding an ASN.1 time object, shown by its string form.
*/
public class TextValue extends ValueNode {

    //  Attributes

    private Asn1Time value;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    */
    public TextValue (Asn1ObjectIdentifier oid,
                      boolean critical,
                      Asn1Object value) {

        super.oid           = oid;
        super.critical      = critical;
	    super.content       = value;

        this.value = (Asn1Time)value;
    } // TextValue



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
        b.append (value.toString ());

        return b.toString ();
    } // toIndentedString

} // TextValue
