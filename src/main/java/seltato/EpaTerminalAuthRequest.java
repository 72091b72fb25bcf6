/*
 * Carries the card's ephemeral public key, the EF.CardAccess content and the card's challenge as a
 * SecRouterMessage of type 2. The value constructor is for sending; the sequence constructor reads
 * the three octet strings by position 0, 1 and 2. toTlv writes them in the same order under tag 2,
 * so an encoded message parses back into the same fields.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * SecRouterMsg with the ephemeral public key of the smart card,
 * the content of EF.CardAccess and the challenge value from the smart card.
 */
public class EpaTerminalAuthRequest extends SecRouterMessage {

    private byte[] ephemeralPublicKey;
    private byte[] cardAccess;
    private byte[] challenge;

    public EpaTerminalAuthRequest(byte[] ephemeralPublicKey, byte[] cardAccess, byte[] challenge) {
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.cardAccess = cardAccess;
        this.challenge = challenge;
    }

    /**
     * Each field has its own try block, so the ParseException text tells which of the three
     * elements could not be read; parsing stops at the first failure and the offset is always 0.
     */
    public EpaTerminalAuthRequest(Asn1Sequence seq) throws ParseException {
        try {
            this.ephemeralPublicKey = ((Asn1OctetString)seq.get(0)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the ephemeral public key of the smart card in EpaTerminalAuthRequest " +
                    "failed: " + e.getMessage(), 0);
        }

        try {
            this.cardAccess = ((Asn1OctetString)seq.get(1)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the content of EF.CardAccess in EpaTerminalAuthRequest " +
                    "failed: " + e.getMessage(), 0);
        }

        try {
            this.challenge = ((Asn1OctetString)seq.get(2)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the challenge value from the smart card in EpaTerminalAuthRequest " +
                    "failed: " + e.getMessage(), 0);
        }
    }

    @Override
    protected Asn1Tagged toTlv() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(new Asn1OctetString(this.ephemeralPublicKey));
        seq.add(new Asn1OctetString(this.cardAccess));
        seq.add(new Asn1OctetString(this.challenge));
        return new Asn1Tagged(seq, 2, false);
    }

    @Override
    public String getTypeName() {
        return "EpaTerminalAuthRequest";
    }
}
