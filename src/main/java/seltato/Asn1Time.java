package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
* ASN.1 UTCTime (YYMMDDhhmm[ss]Z, years 50-99 are 19xx) and GeneralizedTime
* (YYYYMMDDhhmm[ss]Z), both also with a +hhmm/-hhmm offset or, GeneralizedTime only,
* in local time. {@link #toString()} gives the time as written.
*/
public class Asn1Time extends Asn1Primitive {

    /** tag number of UTCTime */
    private static final int UTC_TIME = 23;


    Asn1Time (int tag, byte[] content) {
        super (tag, content);
    } // Asn1Time


    /**
    * @return  the point in time
    * @exception   ParseException   if the time cannot be parsed
    */
    public Date getDate () throws ParseException {
        String time = new String (content, StandardCharsets.ISO_8859_1);
        int end = time.length ();

        TimeZone zone = TimeZone.getDefault ();
        if (time.endsWith ("Z")) {
            zone = TimeZone.getTimeZone ("UTC");
            end--;
        } else if (end > 5 && (time.charAt (end - 5) == '+' || time.charAt (end - 5) == '-')) {
            zone = TimeZone.getTimeZone ("GMT" + time.substring (end - 5));
            end -= 5;
        }

        String digits = time.substring (0, end);
        String pattern = tag == UTC_TIME ? "yyMMddHHmm" : "yyyyMMddHHmm";
        if (digits.length () == pattern.length () + 2) pattern += "ss";

        SimpleDateFormat format = new SimpleDateFormat (pattern);
        format.setLenient (false);
        format.setTimeZone (zone);
        if (tag == UTC_TIME) {
            format.set2DigitYearStart (new GregorianCalendar (1950, 0, 1).getTime ());
        }

        ParsePosition position = new ParsePosition (0);
        Date date = format.parse (digits, position);
        if (date == null || position.getIndex () != digits.length ()) {
            throw new ParseException ("Invalid ASN.1 time: " + time, position.getIndex ());
        }
        return date;
    } // getDate

} // Asn1Time
