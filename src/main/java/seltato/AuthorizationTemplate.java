/*
 * Parses and builds the certificate holder authorization template: a 7F4C element holding an
 * object identifier that marks the terminal type, followed by a 53 element with the rights bits.
 * The parsed type decides whether the rights become AuthenticationTerminalRights (five bytes) or
 * SignatureTerminalRights (one byte). encode writes the same layout back from the current rights
 * bytes.
 */
package seltato;

import java.text.ParseException;

public class AuthorizationTemplate {

    private AuthorizationBits rights;

    private boolean authenticationTerminal = false;

    /**
     * Defaults to a signature terminal whose single rights byte has bits 0 and 1 set, i.e. 0x03.
     */
    public AuthorizationTemplate() {
        rights = new SignatureTerminalRights(this);
    }

    public AuthorizationTemplate(byte[] encoded) throws ParseException {
        byte[] bytes;
        Asn1ObjectIdentifier oid;

        TlvNode node = new TlvNode(encoded);
        if (0x7F4C != node.getTag()) {
            throw new ParseException(
                    "Certificate Holder Authorization Template has wrong tag "
                            + Integer.toHexString(node.getTag()), 0);
        }
        node = new TlvNode(node.getValue());
        // The OID element is re-encoded so that Asn1Reader gets a complete tag-length-value
        // sequence.
        bytes = node.encode();
        oid = (Asn1ObjectIdentifier) Asn1Reader.read(bytes);
        if (oid
                .isEqual(Asn1ObjectIdentifier.AUTHENTICATION_TERMINAL)) {
            authenticationTerminal = true;
        } else if (oid
                .isEqual(Asn1ObjectIdentifier.SIGNATURE_TERMINAL)) {
            authenticationTerminal = false;
        } else {
            throw new ParseException(
                    "Certificate Holder Authorization Template contains wrong OID: "
                            + oid.getId(), 0);
        }

        // The rights element is taken from whatever follows the OID inside the 7F4C value.
        node = new TlvNode(node.getRemainder());
        if (0x53 != node.getTag()) {
            throw new ParseException(
                    "Certificate Holder Authorization Template "
                            + "relative authorization has wrong tag "
                            + Integer.toHexString(node.getTag()), 0);
        }

        bytes = node.getValue();
        // The rights constructors check the byte count and throw ParseException on a mismatch.
        rights = authenticationTerminal ? new AuthenticationTerminalRights(
                this, bytes) : new SignatureTerminalRights(
                this, bytes);
    }

    public AuthorizationBits getRights() {
        return rights;
    }

    public byte[] encode() {
        Asn1ObjectIdentifier oid = new Asn1ObjectIdentifier(
                authenticationTerminal ? Asn1ObjectIdentifier.AUTHENTICATION_TERMINAL
                        : Asn1ObjectIdentifier.SIGNATURE_TERMINAL);
        TlvNode n1 = new TlvNode(oid.encode());
        TlvNode n2 = new TlvNode(0x53, rights.getBytes());
        // Starts with an empty value and appends the encoded OID and rights elements, so the outer
        // length covers both.
        TlvNode node = new TlvNode(0x7f4c, new byte[0]);
        node.appendValue(n1.encode());
        node.appendValue(n2.encode());
        return node.encode();
    }
}
