/*
 * Round-trips each SecRouter message type through encode and SecRouterMessage.parse. The type tag
 * must be 0xA0 plus the message's index in the array, and re-encoding the parsed message must give
 * the same bytes. Two hex fixtures pin the exact encoding, and the getters of three responses must
 * return the arrays built into them. parse must refuse a wrong version and an unknown type tag.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class SecRouterMessageTest {

    /**
     * Four distinct arrays, so a getter that returns the wrong field fails.
     */
    private static final byte[] A = { 1, 2 }, B = { 3 }, C = { 4, 5, 6 }, D = { 7 };

    private static byte[] hex(String s) {
        return HexFormat.ofDelimiter(" ").parseHex(s);
    }

    private static Asn1Sequence sequence(Asn1Object... elements) {
        Asn1Sequence seq = new Asn1Sequence(true);
        for (Asn1Object element : elements) {
            seq.add(element);
        }
        return seq;
    }

    private static Asn1OctetString octets(byte[] bytes) {
        return new Asn1OctetString(bytes);
    }

    @Test
    void everyMessageTypeEncodesAndParsesBack() throws Exception {
        SecRouterMessage[] messages = {
            new GetPermissionCertRequest(),
            new GetPermissionCertResponse(sequence(sequence(octets(A), octets(B)), octets(C))),
            new EpaTerminalAuthRequest(A, B, C),
            new EpaTerminalAuthResponse(sequence(octets(A), octets(B), octets(C), octets(D))),
            new PassiveAuthRequest(A, B, C, D),
            new EpaGetNextCommandApduRequest(A, B),
            new EpaGetNextCommandApduResponse(sequence(new Asn1Tagged(octets(A), 0, false), new Asn1Tagged(octets(B), 1, false))) };
        for (int type = 0; type < messages.length; type++) {
            byte[] encoded = messages[type].encode();
            // From the first fixture: 30 07 is the outer SEQUENCE, 02 01 01 is version 1, and byte
            // 5 is the context tag, so the array order must follow the type numbering.
            assertEquals(0xA0 + type, encoded[5] & 0xFF);
            SecRouterMessage parsed = SecRouterMessage.parse(encoded);
            assertEquals(messages[type].getClass(), parsed.getClass());
            assertArrayEquals(encoded, parsed.encode());
        }
        assertArrayEquals(hex("30 07 02 01 01 A0 02 30 00"), messages[0].encode());
        // Tag A4 holds a SEQUENCE of four OCTET STRINGs: A, B, C, D in that order.
        assertArrayEquals(hex("30 16 02 01 01 A4 11 30 0F 04 02 01 02 04 01 03 04 03 04 05 06 04 01 07"), messages[4].encode());

        GetPermissionCertResponse certs = (GetPermissionCertResponse) SecRouterMessage.parse(messages[1].encode());
        assertArrayEquals(B, certs.getPermissionCerts()[1]);
        assertArrayEquals(C, certs.getDescription());
        EpaTerminalAuthResponse ta = (EpaTerminalAuthResponse) SecRouterMessage.parse(messages[3].encode());
        assertArrayEquals(A, ta.getRemoteEphemeralKey());
        assertArrayEquals(B, ta.getRemoteXCoordinate());
        assertArrayEquals(C, ta.getAuthToken());
        assertArrayEquals(D, ta.getAuxiliaryData());
        EpaGetNextCommandApduResponse next = (EpaGetNextCommandApduResponse) SecRouterMessage.parse(messages[6].encode());
        assertArrayEquals(A, next.getSessionCookie());
        assertArrayEquals(B, next.getNextApdu());
    }

    @Test
    void wrongVersionOrTypeIsRefused() {
        // Version 02 instead of 01; below, tag A7 is one past A6, the last of the seven types.
        assertThrows(ParseException.class, () -> SecRouterMessage.parse(hex("30 07 02 01 02 A0 02 30 00")));
        assertThrows(ParseException.class, () -> SecRouterMessage.parse(hex("30 07 02 01 01 A7 02 30 00")));
    }
}
