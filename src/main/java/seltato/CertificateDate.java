/*
 * Holds a year, month and day as plain integers and formats them for display.
 */
package seltato;

import java.text.DecimalFormat;

public class CertificateDate {

    private int year;

    private int month;

    private int day;

    public CertificateDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public String toString() {

        // Formats the date as day.month.year, with the day and month zero-padded to two digits and
        // the year to four digits.
        StringBuffer result = new StringBuffer();
        DecimalFormat twoPlacesNumberFormat = new DecimalFormat("00");

        result.append(twoPlacesNumberFormat.format(day) + ".");
        result.append(twoPlacesNumberFormat.format(month) + ".");
        result.append(new DecimalFormat("0000").format(year));

        return result.toString();
    }
}
