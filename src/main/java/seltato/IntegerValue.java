package seltato;

import java.text.ParseException;

/**
*  IntegerValue ::= INTEGER
*/
public class IntegerValue extends ValueNode {

    //  Attributes

    private int value;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   on unexpected tag
    */
    public IntegerValue (Asn1ObjectIdentifier oid,
                         boolean critical,
                         Asn1Object value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
	    super.content       = value;

        this.value = (((Asn1Integer)value).getValue()).intValue();
    } // IntegerValue



//  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return          String representing this Object
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {
        return super.content.toIndentedString (indent, firstlineIndent);
    } // toIndentedString

} // IntegerValue
