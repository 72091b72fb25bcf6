package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
* This class parses an input in a socalled 'application textform'
* <pre>
*   '(' Currency ',' Amount ',' Exponent ')'
* </pre>
* where <i>Currency</i> is an ISO money unit, Amount and Exponent are digits 0-9.
* The given <i>Exponent</i> is the power of 10, to be computed as a factor to the
* given amount. Parsing is done by a simple {@link java.util.StringTokenizer}.
*/
public class MonetaryAmount extends ValueNode {

//  Attributes

    private String currency;
    private BigInteger amount;



    //  Constructors

    /**
    * Constructor
    *
    * @param   oid             the OID
    * @param   critical        flag if is marked as critical
    * @param   value           the ASN1 object defining the value
    */
    public MonetaryAmount (Asn1ObjectIdentifier oid,
                           boolean critical,
                           Asn1Object value) throws ParseException {

        super.oid           = oid;
        super.critical      = critical;
	    super.content       = value;

        BigInteger am = null;
        BigInteger exponent = null;

        if (value instanceof Asn1Sequence) {

            Asn1Sequence seq = (Asn1Sequence)value;
            currency = seq.get(0).toString ();

            Asn1Integer ai = (Asn1Integer)seq.get(1);
            Asn1Integer bi = (Asn1Integer)seq.get(2);

            am     = ai.getValue();
            exponent = bi.getValue();


        } else {

            StringTokenizer st = new StringTokenizer (value.toString(), "(),\" ");

            currency    = st.nextToken();
            am          = new BigInteger(st.nextToken());
            exponent    = new BigInteger(st.nextToken());

        }

        byte[] ten = { 10 };
        amount = am.multiply(new BigInteger(ten).pow (exponent.intValue()));
    } // MonetaryAmount



//  Overriden methods


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    */
    @Override
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);

        b.append (amount);
        b.append (" ");
        b.append (ReaderSetup.getString ("cur" + currency, currency));
        return b.toString ();

    } // toIndentedString

} // MonetaryAmount
