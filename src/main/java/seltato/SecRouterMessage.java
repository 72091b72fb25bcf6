/*
 * Base of all SecRouterMsg types and the entry point for decoding them. parse reads the envelope,
 * checks that its version is 1, and picks the subclass by the tag of the second element, handing
 * it the inner sequence. encode does the reverse, writing version 1 followed by the subclass's
 * toTlv result.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message in a SecRouterMsgEnvelope: a sequence of version 1 and a tagged
 * content whose tag selects the message type.
 */
public abstract class SecRouterMessage {

    public static SecRouterMessage parse(byte[] bytes) throws ParseException {
        Asn1Sequence seq = (Asn1Sequence)Asn1Reader.read(bytes);

        int version = ((Asn1Integer)seq.get(0)).getValue().intValue();

        if (version != 1) {
            throw new ParseException("SecRouterMsgEnvelope.version must be 1, not " + version, 0);
        }

        Asn1Tagged tlv = (Asn1Tagged)seq.get(1);
        int type = tlv.getTag();
        seq = (Asn1Sequence)tlv.getObject();
        // Tags 0, 1, 2, 3, 5 and 6 match the tags those classes write in toTlv, so encode followed
        // by parse gives back the same type; tag 4 goes to PassiveAuthRequest, and any other tag
        // is a ParseException.
        switch (type) {
            case 0:
                return new GetPermissionCertRequest(seq);

            case 1:
                return new GetPermissionCertResponse(seq);

            case 2:
                return new EpaTerminalAuthRequest(seq);

            case 3:
                return new EpaTerminalAuthResponse(seq);

            case 4:
                return new PassiveAuthRequest(seq);

            case 5:
                return new EpaGetNextCommandApduRequest(seq);

            case 6:
                return new EpaGetNextCommandApduResponse(seq);

            default:
                throw new ParseException("SecRouterMsg type " + type + " is unknown.", 0);
        }
    }

    protected abstract Asn1Tagged toTlv();

    public byte[] encode() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(new Asn1Integer(BigInteger.ONE));
        seq.add(toTlv());
        return seq.encode();
    }

    public abstract String getTypeName();
}
