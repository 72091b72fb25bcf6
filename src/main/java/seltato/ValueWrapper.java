package seltato;

import java.text.ParseException;

/**
* ValueWrapper shows a value through the string form of its ASN.1 content.
*/
public class ValueWrapper  extends ValueNode {

    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   on unexpected tag
    */
    public ValueWrapper (Asn1ObjectIdentifier oid,
                         boolean              critical,
                         Asn1Object           value) throws ParseException {

        this.oid           = oid;
        this.critical      = critical;
	    this.content       = value;
    } // ValueWrapper



//  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return          String representing this Object
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {
        return content.toIndentedString (indent, firstlineIndent);
    } // toIndentedString

} // ValueWrapper
