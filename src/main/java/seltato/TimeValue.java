package seltato;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
* TimeValue := ASN.1 time, shown in the default date format.
*/
public class TimeValue extends ValueNode {

    //  Attributes

    private Date date;


    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    * @exception   ParseException   if the time cannot be parsed
    */
    public TimeValue (Asn1ObjectIdentifier oid,
                      boolean critical,
                      Asn1Object value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
	    super.content       = value;

        date = ((Asn1Time)value).getDate();
    } // TimeValue


    /**
    * @return the date of this object
    */
    public Date getDate () { return date; }



//  Overridden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @return          String representing this Object
    *
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append (DateFormat.getInstance ().format (date));

        return b.toString ();
    } // toIndentedString

} // TimeValue
