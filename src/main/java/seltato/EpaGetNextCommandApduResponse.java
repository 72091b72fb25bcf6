/*
 * Holds the optional session cookie and next APDU of a SecRouterMessage of type 6. The parsing
 * constructor walks every element of the sequence, takes the octet string inside each tagged
 * element and files it by tag. toTlv emits only the non-null fields, cookie first, each under its
 * own tag, all inside tag 6.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * SecRouterMessage with an optional session cookie (tag 0)
 * and an optional next APDU (tag 1).
 */
public class EpaGetNextCommandApduResponse extends SecRouterMessage {

    private byte[] sessionCookie;
    private byte[] nextApdu;

    public EpaGetNextCommandApduResponse(Asn1Sequence seq) throws ParseException {
        // Elements may come in either order; a repeated tag keeps the last value, and an empty
        // sequence leaves both fields null.
        for (int i = 0; i < seq.size(); i++) {
            Asn1Tagged tlv = (Asn1Tagged)seq.get(i);

            int tag = tlv.getTag();

            byte[] bytes = null;
            try {
                bytes = ((Asn1OctetString)tlv.getObject()).getBytes();
            } catch (IOException e) {
                throw new ParseException("Parsing of the session cookie or the next APDU in EpaGetNextCommandApduResponse " +
                        "failed: " + e.getMessage(), 0);
            }

            switch (tag) {
                case 0:
                    this.sessionCookie = bytes;
                    break;

                case 1:
                    this.nextApdu = bytes;
                    break;

                // Any tag other than 0 or 1 rejects the whole message, e.g. an element tagged 2
                // gives "Unsupported tag 2"; its octet string is decoded before this check.
                default:
                    throw new ParseException("Unsupported tag " + tag + " in EpaGetNextCommandApduResponse.", 0);
            }
        }
    }

    @Override
    protected Asn1Tagged toTlv() {
        Asn1Sequence seq = new Asn1Sequence(true);
        if (null != this.sessionCookie) {
            seq.add(new Asn1Tagged(new Asn1OctetString(this.sessionCookie), 0, false));
        }

        if (null != this.nextApdu) {
            seq.add(new Asn1Tagged(new Asn1OctetString(this.nextApdu), 1, false));
        }

        return new Asn1Tagged(seq, 6, false);
    }

    public byte[] getSessionCookie() {
        return sessionCookie;
    }

    public byte[] getNextApdu() {
        return nextApdu;
    }

    @Override
    public String getTypeName() {
        return "EpaGetNextCommandApduResponse";
    }
}
