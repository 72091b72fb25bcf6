/*
 * Checks certificate handling: envelopes encrypted for several card certificates, the printed form
 * and expiry of a certificate, and loading of software keys. Self-signed X.509 v3 certificates are
 * assembled with the project's ASN.1 classes and signed through the JCA, so each test controls
 * names, serials, expiry and extensions. Envelopes are made by CipherEncryptor, parsed by
 * PayloadParser and opened with the recipient's RSA private key, the same recipient choice
 * SeltaToSession makes.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class CardCertificateTest {

    /**
     * One generator is shared by all envelope encryptions in the class.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys keep key generation fast; each call makes a fresh pair.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static Asn1Sequence seq(Asn1Object... elements) {
        Asn1Sequence s = new Asn1Sequence(true);
        for (Asn1Object e : elements) s.add(e);
        return s;
    }

    private static Asn1Object read(byte[] der) throws Exception {
        return Asn1Reader.read(der);
    }

    private static Asn1Object utf8(int tag, String text) throws Exception {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        return read(ByteArrays.concat(new byte[] { (byte) tag, (byte) value.length }, value));
    }

    /** Self-signed X.509 v3 certificate, signed with SHA256withRSA; extensions may be null. */
    private static byte[] cert(KeyPair keys, String name, long serial, String notAfter, Asn1Sequence extensions)
            throws Exception {
        // AlgorithmIdentifier: an OID and an empty tag-5 (NULL) parameter; the same sequence is
        // used inside the TBS part and in the outer certificate.
        Asn1Sequence algorithm = seq(new Asn1ObjectIdentifier(new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B }), new Asn1Primitive(5, new byte[0]));
        // The X500Principal encoding is read back as an ASN.1 object so it can serve as both
        // issuer and subject.
        Asn1Object dn = read(new X500Principal(name).getEncoded());
        // TBSCertificate in order: explicit [0] version 2 (v3), serial, algorithm, issuer,
        // validity from 1 January 2000 to notAfter, subject, and the public key info taken from
        // the key's X.509 encoding.
        Asn1Sequence tbs = seq(new Asn1Tagged(new Asn1Integer(BigInteger.TWO), 0, false),
                new Asn1Integer(BigInteger.valueOf(serial)), algorithm, dn,
                seq(utf8(23, "200101000000Z"), utf8(23, notAfter)), dn, read(keys.getPublic().getEncoded()));
        // Extensions go last under explicit [3], which is how a v3 certificate carries them.
        if (null != extensions) tbs.add(new Asn1Tagged(extensions, 3, false));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs.encode());
        // A BIT STRING starts with its unused-bits count, 0 here, before the signature bytes.
        byte[] signature = ByteArrays.concat(new byte[1], signer.sign());
        // Certificate: the TBS part, the algorithm again, then the signature as tag 3 (BIT
        // STRING).
        return seq(tbs, algorithm, new Asn1Primitive(3, signature)).encode();
    }

    /** The recipient choice of SeltaToSession.decryptData: the first one with issuer and serial of the card. */
    private static int recipient(EncryptedPayload payload, CardCertificate card) {
        // Linear scan; a recipient matches only when both issuer and serial number are equal, and
        // -1 means none does.
        for (int i = 0; i < payload.getRecipientCount(); i++) {
            if (card.getIssuer().equals(payload.getIssuer(i))
                    && card.getSerialNumber().equals(payload.getSerialNumber(i))) return i;
        }
        return -1;
    }

    @Test
    void envelopeOpensForItsRecipientsWithEveryCipher() throws Exception {
        KeyPair a = rsa(), b = rsa();
        byte[][] certs = { cert(a, "CN=Anna, O=Praxis, C=DE", 7, "491231000000Z", null),
                           cert(b, "CN=Bernd, C=DE", 8, "491231000000Z", null) };
        // same issuer as Anna's, other serial: not a recipient
        CardCertificate stranger = new CardCertificate(cert(a, "CN=Anna,O=Praxis,C=DE", 9, "491231000000Z", null));
        byte[] data = "Befund 2024".getBytes(StandardCharsets.UTF_8);
        // Expected content key length in bytes, indexed by cipher ID: 0 gives 24, 3 gives 16, 4
        // gives 24, 5 gives 32; slots 1 and 2 are not used.
        int[] keyLengths = { 24, 0, 0, 16, 24, 32 };

        for (int cipherId : new int[] { 0, 3, 4, 5 }) {
            byte[] envelope = CipherEncryptor.encrypt(data, certs, RANDOM, cipherId);
            // The envelope is parsed back from its own encoding, the same way a received one is.
            EncryptedPayload payload = (EncryptedPayload) new PayloadParser((Asn1Sequence) read(envelope)).parse();
            assertEquals(2, payload.getRecipientCount());
            assertEquals(-1, recipient(payload, stranger));

            // Bernd's certificate was passed second, so his recipient entry is index 1.
            int i = recipient(payload, new CardCertificate(certs[1]));
            assertEquals(1, i);
            Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            unwrap.init(Cipher.DECRYPT_MODE, b.getPrivate());
            // The content key is unwrapped with plain RSA PKCS#1 v1.5 using the recipient's
            // private key.
            byte[] contentKey = unwrap.doFinal(payload.getEncryptedKey(i));
            assertEquals(keyLengths[cipherId], contentKey.length);
            assertArrayEquals(data, payload.decrypt(contentKey));
        }
        // Cipher ID 1 is refused with a message naming the ID.
        SeltaToException e = assertThrows(SeltaToException.class, () -> CipherEncryptor.encrypt(data, certs, null, 1));
        assertTrue(e.getMessage().contains("Unsupported cipher ID 1"));
    }

    @Test
    void printableCertificateShowsAdmissionAndExpiry() throws Exception {
        // AdmissionSyntax { SEQUENCE OF Admissions { SEQUENCE OF ProfessionInfo { professionItems } } }
        Asn1Object admission = seq(seq(seq(seq(seq(seq(utf8(12, "\u00c4rztin")))))));
        // The extension is the OID 1.3.36.8.3.3, as the printout shows, with the admission
        // structure wrapped in an OCTET STRING.
        Asn1Sequence extension = seq(new Asn1ObjectIdentifier(new byte[] { 0x2B, 0x24, 0x08, 0x03, 0x03 }),
                new Asn1OctetString(admission.encode()));
        // notAfter 210101000000Z lies in the past, so this certificate has expired.
        CardCertificate expired = new CardCertificate(cert(rsa(), "CN=Eva Muster, C=DE", 1, "210101000000Z",
                seq(extension)));

        String text = expired.toString();
        assertTrue(text.contains("1.3.36.8.3.3 = {"), text);
        assertTrue(text.contains("professionItems"), text);
        assertTrue(text.contains("\u00c4rztin"), text);
        assertTrue(text.contains("subject = CN=Eva Muster, C=DE"), text);
        assertTrue(expired.isExpired());
        // The UTCTime year 49 is read as 2049, so this certificate is still valid.
        assertFalse(new CardCertificate(cert(rsa(), "CN=Max", 2, "491231000000Z", null)).isExpired());
    }

    @Test
    void softKeyIsBareKeyOrContainer() throws Exception {
        KeyPair keys = rsa();
        byte[] der = cert(keys, "CN=Soft Key, C=DE", 3, "491231000000Z", null);
        Certificate x509 = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        // A PKCS#12 container holding the same key and its certificate under alias "key".
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { x509 });
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "pw".toCharArray());

        // CardLoginPanel.importSoftKey: a bare key loads, a container must not load as one
        KeyStoreLoader.load(new ByteArrayInputStream(keys.getPrivate().getEncoded()), "pw");
        // The PKCS#12 bytes do not load as a bare key, so the caller can tell the two formats
        // apart.
        assertThrows(Exception.class, () -> KeyStoreLoader.load(new ByteArrayInputStream(p12.toByteArray()), "pw"));
        // The container is read by KeyStoreReader, which yields its certificates.
        CardCertificate[] certs = new KeyStoreReader(new ByteArrayInputStream(p12.toByteArray()), "pw").getCertificates();
        assertEquals(1, certs.length);
        assertEquals("Soft Key", certs[0].getSubjectName().getCommonName());
    }
}
