/*
 * Parses a card-verifiable certificate from its raw bytes in the constructor and keeps the pieces
 * for later lookup. Parsing walks the TLV structure strictly in order: the outer 7F21 element,
 * then the 7F4E body. Inside the body come the profile identifier, CA reference, public key,
 * holder reference, holder authorization template, effective and expiration dates and optional
 * extensions; the 5F37 signature follows the body. Each element is read from the remainder of the
 * one before it, so a wrong tag anywhere ends parsing with ParseException. Malformed lengths
 * surface as IllegalArgumentException from TlvNode instead.
 */
package seltato;

import java.text.ParseException;

public class CvCertificate {

    private byte[] rawCertificate;

    private byte[] body;

    private CertificateDate effectiveDate;

    private CertificateDate expirationDate;

    private Asn1ObjectIdentifier publicKeyOid;

    private byte[] publicKeyPoint;

    private byte[] holderReference;

    private byte[] caReference;

    private byte[] holderAuthTemplate;

    private byte[] idExtension;

    private byte[] auxExtension;

    private byte[] signature;

    public CvCertificate(byte[] rawCert) throws ParseException {
        TlvNode node;
        byte[] rest;

        rawCertificate = rawCert;

        // The outer element must use up the whole input; any trailing bytes leave a remainder and
        // are rejected.
        node = new TlvNode(rawCertificate);
        if (0x7F21 != node.getTag()) {
            throw new ParseException("CV cert has wrong tag "
                    + Integer.toHexString(node.getTag()), 0);
        }

        if (null != node.getRemainder()) {
            throw new ParseException("There is some rest after the CV cert.",
                    0);
        }

        // body holds the value of 7F21, which is the 7F4E body element followed by the signature
        // element.
        body = node.getValue();
        node = new TlvNode(body);
        if (0x7F4E != node.getTag()) {
            throw new ParseException("CV cert body has wrong tag "
                    + Integer.toHexString(node.getTag()), 0);
        }
        // The body node is kept because its remainder, not its value, holds the signature element
        // read at the end.
        TlvNode bodyNode = node;

        node = new TlvNode(node.getValue());
        if (0x5F29 != node.getTag()) {
            throw new ParseException("Certificate profile identifier "
                    + "has wrong tag " + Integer.toHexString(node.getTag()), 0);
        }

        // The profile identifier must be the single byte 00.
        if (!ByteArray.bytesEqual(node.getValue(), new byte[] { 0 })) {
            throw new ParseException("Certificate profile identifier "
                    + "has wrong value " + HexUtil.toHex(node.getValue()), 0);
        }

        node = new TlvNode(node.getRemainder());
        if (0x42 != node.getTag()) {
            throw new ParseException("Certification Authority Reference "
                    + "has wrong tag " + Integer.toHexString(node.getTag()), 0);
        }

        caReference = node.getValue();
        node = new TlvNode(node.getRemainder());
        if (0x7F49 != node.getTag()) {
            throw new ParseException("Public key " + "has wrong tag "
                    + Integer.toHexString(node.getTag()), 0);
        }
        // The key node is kept so that parsing can resume at its remainder, after the whole public
        // key, once the key's inner elements are done.
        TlvNode keyNode = node;

        rest = node.getValue();
        node = new TlvNode(rest);
        if (0x06 != node.getTag()) {
            throw new ParseException("Public key OID "
                    + "has wrong tag " + Integer.toHexString(node.getTag()), 0);
        }

        publicKeyOid = (Asn1ObjectIdentifier) Asn1Reader.read(node.encode());
        rest = node.getRemainder();
        // Walks the remaining key elements to the end of the key value. Only tag 86 is kept; if it
        // repeats, the last one wins, and publicKeyPoint stays null if none is present.
        while (null != rest) {
            node = new TlvNode(rest);
            if (0x86 == node.getTag()) {
                publicKeyPoint = node.getValue();
            }

            rest = node.getRemainder();
        }

        node = new TlvNode(keyNode.getRemainder());
        if (0x5F20 != node.getTag()) {
            throw new ParseException("Public key "
                    + "has wrong tag " + Integer.toHexString(node.getTag()), 0);
        }

        // holderReference holds the value of the 5F20 element.
        holderReference = node.getValue();
        node = new TlvNode(node.getRemainder());
        // Stored in full encoded form with no tag check here. Its tag and content are checked only
        // when getHolderAuthorization parses it.
        holderAuthTemplate = node.encode();
        node = new TlvNode(node.getRemainder());
        if (0x5F25 != node.getTag()) {
            throw new ParseException("Certificate Effective Date "
                    + "has wrong tag " + Integer.toHexString(node.getTag()), 0);
        }

        effectiveDate = parseDate(node.getValue());
        node = new TlvNode(node.getRemainder());
        if (0x5F24 != node.getTag()) {
            throw new ParseException("Certificate Expiration Date "
                    + "has wrong tag " + Integer.toHexString(node.getTag()), 0);
        }

        expirationDate = parseDate(node.getValue());

        // Extensions are optional and are parsed only when something follows the expiration date
        // inside the body.
        if (null != node.getRemainder()) {
            node = new TlvNode(node.getRemainder());
            if (0x65 != node.getTag()) {
                throw new ParseException("Certificate Extensions "
                        + "have wrong tag " + Integer.toHexString(node.getTag()), 0);
            }
            TlvNode extensionsNode = node;

            node = new TlvNode(node.getValue());
            // Each 73 element must hold a 06 OID followed by an 80 value. Known IDs fill
            // idExtension or auxExtension, a repeated ID overwrites the earlier value, and unknown
            // IDs are only logged.
            while (true) {
                if (0x73 != node.getTag()) {
                    throw new ParseException(
                            "Certificate extension has wrong tag "
                                    + Integer.toHexString(node.getTag()), 0);
                }

                TlvNode inner = new TlvNode(node.getValue());
                if (0x06 != inner.getTag()) {
                    throw new ParseException(
                            "Certificate extension OID has wrong tag "
                                    + Integer.toHexString(inner.getTag()), 0);
                }

                Asn1ObjectIdentifier extensionId = (Asn1ObjectIdentifier) Asn1Reader
                        .read(inner.encode());

                inner = new TlvNode(inner.getRemainder());
                if (0x80 != inner.getTag()) {
                    throw new ParseException(
                            "Certificate extension value has wrong tag "
                                    + Integer.toHexString(inner.getTag()), 0);
                }

                byte[] value = inner.getValue();
                if (extensionId.isEqual(Asn1ObjectIdentifier.ID_EXTENSION)) {
                    idExtension = value;
                } else if (extensionId.isEqual(Asn1ObjectIdentifier.AUX_EXTENSION)) {
                    auxExtension = value;
                } else {
                    Logger.warning("Unknown CV cert extension " + extensionId);
                }

                rest = node.getRemainder();
                if (null == rest) {
                    // After the last 73 element, nothing else may follow the 65 element inside the
                    // body.
                    if (extensionsNode.getRemainder() != null) {
                        throw new ParseException(
                                "There is some rest after the certificate "
                                        + "extensions.", 0);
                    }
                    break;
                }
                node = new TlvNode(rest);
            }
        }

        node = new TlvNode(bodyNode.getRemainder());
        if (0x5F37 != node.getTag()) {
            throw new ParseException("CV signature has wrong tag "
                    + Integer.toHexString(node.getTag()), 0);
        }

        if (null != node.getRemainder()) {
            throw new ParseException("There is some rest after the signature.",
                    0);
        }

        signature = node.getValue();
        // A signature of odd length is rejected; only even lengths pass.
        if (signature.length % 2 != 0) {
            throw new ParseException("CV cert signature has an odd length: "
                    + signature.length, 0);
        }
    }

    public byte[] getBody() {

        return body;
    }

    public byte[] getHolderReference() {

        return holderReference;
    }

    public byte[] getCaReference() {

        return caReference;
    }

    public AuthorizationTemplate getHolderAuthorization()
            throws ParseException {

        // Parses the stored template afresh on each call, and TlvNode copies the bytes, so changes
        // to the returned rights do not alter this certificate.
        return new AuthorizationTemplate(holderAuthTemplate);
    }

    private final CertificateDate parseDate(byte[] d) throws ParseException {

        if (6 != d.length) {
            throw new ParseException(
                    "CV cert date has wrong length: " + HexUtil.toHex(d), 0);
        }

        // Each of the six bytes is one decimal digit taken as a raw value, not an ASCII character,
        // and years count from 2000. For example, bytes 01 02 in positions 2 and 3 give month 12.
        int year = 2000 + d[0] * 10 + d[1];
        int month = d[2] * 10 + d[3];
        int day = d[4] * 10 + d[5];

        return new CertificateDate(year, month, day);
    }

    public CertificateDate getEffectiveDate() {
        return effectiveDate;
    }

    public CertificateDate getExpirationDate() {
        return expirationDate;
    }
}
