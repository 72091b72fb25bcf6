package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * SecRouterMsg with the ephemeral public key of the smart card, the content of EF.CardSecurity
 * and the nonce and authentication token from the chip authentication.
 */
public class PassiveAuthRequest extends SecRouterMessage {

    private byte[] ephemeralPublicKey;
    private byte[] cardSecurity;
    private byte[] nonce;
    private byte[] authToken;

    public PassiveAuthRequest(byte[] ephemeralPublicKey, byte[] cardSecurity, byte[] nonce, byte[] authToken) {
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.cardSecurity = cardSecurity;
        this.nonce = nonce;
        this.authToken = authToken;
    }

    /**
     * Reads four octet strings by position: ephemeral key, EF.CardSecurity content, nonce, token.
     */
    public PassiveAuthRequest(Asn1Sequence seq) throws ParseException {
        try {
            this.ephemeralPublicKey = ((Asn1OctetString)seq.get(0)).getBytes();
            this.cardSecurity = ((Asn1OctetString)seq.get(1)).getBytes();
            this.nonce = ((Asn1OctetString)seq.get(2)).getBytes();
            this.authToken = ((Asn1OctetString)seq.get(3)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of PassiveAuthRequest failed: " + e.getMessage(), 0);
        }
    }

    /**
     * The order must match the parsing constructor; tag 4 is the type SecRouterMessage.parse maps
     * to this class.
     */
    @Override
    protected Asn1Tagged toTlv() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(new Asn1OctetString(this.ephemeralPublicKey));
        seq.add(new Asn1OctetString(this.cardSecurity));
        seq.add(new Asn1OctetString(this.nonce));
        seq.add(new Asn1OctetString(this.authToken));
        return new Asn1Tagged(seq, 4, false);
    }

    @Override
    public String getTypeName() {
        return "PassiveAuthRequest";
    }
}
