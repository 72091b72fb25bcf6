/*
 * Holds the remote terminal's ephemeral public key, its X coordinate, the authentication token and
 * optional auxiliary data of a SecRouterMessage of type 3. It is built only from a parsed
 * sequence, exposes each field through a getter, and toTlv writes the fields back by position
 * under tag 3.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * SecRouterMsg with the remote terminal's complete ephemeral public key, its X coordinate,
 * the terminal's authentication token and optional auxiliary data.
 */
public class EpaTerminalAuthResponse extends SecRouterMessage {

    private byte[] remoteEphemeralKey;
    private byte[] remoteXCoordinate;
    private byte[] authToken;
    private byte[] auxiliaryData;

    public EpaTerminalAuthResponse(Asn1Sequence seq) throws ParseException {
        try {
            this.remoteEphemeralKey = ((Asn1OctetString)seq.get(0)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the remote terminal's complete ephemeral public key " +
                    "in EpaTerminalAuthResponse failed: " + e.getMessage(), 0);
        }

        try {
            this.remoteXCoordinate = ((Asn1OctetString)seq.get(1)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the X coordinate of the remote terminal's ephemeral public key " +
                    "in EpaTerminalAuthResponse failed: " + e.getMessage(), 0);
        }

        try {
            this.authToken = ((Asn1OctetString)seq.get(2)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the terminal's authentication token " +
                    "in EpaTerminalAuthResponse failed: " + e.getMessage(), 0);
        }

        // The auxiliary data is read only when the sequence has more than three elements; with
        // exactly three it stays null, and any elements after the fourth are ignored.
        if (seq.size() > 3) {
            try {
                this.auxiliaryData = ((Asn1OctetString)seq.get(3)).getBytes();
            } catch (IOException e) {
                throw new ParseException("Parsing of the optional auxiliary data " +
                        "for verification of age, community ID or document expiry " +
                        "in EpaTerminalAuthResponse failed: " + e.getMessage(), 0);
            }
        }
    }

    @Override
    protected Asn1Tagged toTlv() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(new Asn1OctetString(this.remoteEphemeralKey));
        seq.add(new Asn1OctetString(this.remoteXCoordinate));
        seq.add(new Asn1OctetString(this.authToken));

        // The fourth element is written only when auxiliary data was present, so a three-element
        // message encodes back to three elements and each position keeps the meaning it has in
        // parsing.
        if (null != this.auxiliaryData) {
            seq.add(new Asn1OctetString(this.auxiliaryData));
        }

        return new Asn1Tagged(seq, 3, false);
    }

    public byte[] getRemoteEphemeralKey() {
        return this.remoteEphemeralKey;
    }

    public byte[] getRemoteXCoordinate() {
        return this.remoteXCoordinate;
    }

    /**
     * Returns null when the parsed message had no fourth element, so callers must check for it.
     */
    public byte[] getAuxiliaryData() {
        return this.auxiliaryData;
    }

    public byte[] getAuthToken() {
        return this.authToken;
    }

    @Override
    public String getTypeName() {
        return "EpaTerminalAuthResponse";
    }
}
