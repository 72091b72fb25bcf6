package seltato;

import java.text.ParseException;

/**
* Base of the value of a certificate extension: the extension OID, the critical flag and the
* ASN.1 value, shown as indented text.
*/
public abstract class ValueNode {

//  Attributes

    protected Asn1ObjectIdentifier oid;
    protected boolean critical;
    protected Asn1Object content;


    /**
    * Return a String representing this Object
    *
    * @param   indent  the indentation of the lines
    * @param   firstlineIndent  whether the first line starts with the indentation
    * @return          String representing this Object
    * @exception   ParseException   if a value cannot be decoded
    */
    public abstract String toIndentedString (String indent, boolean firstlineIndent) throws ParseException;

} // ValueNode
