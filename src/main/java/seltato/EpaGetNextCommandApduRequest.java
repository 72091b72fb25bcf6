/*
 * Carries the card's ephemeral public key and an encrypted APDU as a SecRouterMessage of type 5.
 * One constructor takes the two byte arrays for sending; the other rebuilds them from a parsed
 * sequence, where position 0 is the key and position 1 the APDU. toTlv writes them back in that
 * order under tag 5, the tag SecRouterMessage.parse maps to this class.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * SecRouterMsg with the ephemeral public key of the smart card
 * and an encrypted response APDU from the ePA.
 */
public class EpaGetNextCommandApduRequest extends SecRouterMessage {

    private byte[] ephemeralPublicKey;
    private byte[] encryptedApdu;

    public EpaGetNextCommandApduRequest(byte[] ephemeralPublicKey, byte[] encryptedApdu) {
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.encryptedApdu = encryptedApdu;
    }

    public EpaGetNextCommandApduRequest(Asn1Sequence seq) throws ParseException {
        try {
            // An IOException from either element becomes a ParseException with offset 0 naming the
            // failing field; an element of the wrong type fails the cast with an unchecked
            // ClassCastException instead.
            this.ephemeralPublicKey = ((Asn1OctetString)seq.get(0)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the ephemeral public key of the smart card in EpaGetNextCommandApduRequest " +
                    "failed: " + e.getMessage(), 0);
        }

        try {
            this.encryptedApdu = ((Asn1OctetString)seq.get(1)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the encrypted response APDU from the ePA in EpaGetNextCommandApduRequest " +
                    "failed: " + e.getMessage(), 0);
        }
    }

    @Override
    protected Asn1Tagged toTlv() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(new Asn1OctetString(this.ephemeralPublicKey));
        seq.add(new Asn1OctetString(this.encryptedApdu));
        return new Asn1Tagged(seq, 5, false);
    }

    @Override
    public String getTypeName() {
        return "EpaGetNextCommandApduRequest";
    }
}
