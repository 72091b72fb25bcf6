// Stand-in: replaces SecRouter's eID service, the remote terminal that authenticates a German eID card and reads it.
package welroren.secrouter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SecRouter's eID terminal behind {@code POST /~~~SecRouterMsg~~~}: one DER message in, one out,
 * {@code SEQUENCE { INTEGER 1, [type] EXPLICIT SEQUENCE { OCTET STRING ... } }}. The ID_PICC sent
 * in every request names the session.
 * <ul>
 * <li>0 (get permission certificate): answers 1, the CV certificates [terminal, DV, CVCA] and the
 * permission description, whose SHA-256 hash the terminal certificate holds as extension.</li>
 * <li>2 (ID_PICC, EF.CardAccess, r_PICC): makes an ephemeral key and answers 3, the key (04 X Y),
 * its X coordinate and the terminal's signature over ID_PICC, r_PICC and X.</li>
 * <li>4 (ID_PICC, EF.CardSecurity, chip authentication nonce and token): checks the SignedData
 * (message digest and signature with its certificate), takes the chip authentication key from it,
 * checks the token and answers 6 with [1] the first READ BINARY.</li>
 * <li>5 (ID_PICC, response APDU): keeps the data group, answers 6 with [1] the next READ BINARY,
 * after the last one with [0] the session cookie.</li>
 * </ul>
 * All keys are brainpoolP256r1 keys made at start.
 */
final class EidTerminal {

	private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("brainpoolP256r1");

	private static final byte[] TA_OID = { 4, 0, 0x7F, 0, 7, 2, 2, 2, 2, 3 };
	private static final byte[] CA_OID = { 4, 0, 0x7F, 0, 7, 2, 2, 3, 2, 2 };
	private static final byte[] AT_OID = { 4, 0, 0x7F, 0, 7, 3, 1, 2, 2 };
	/** id-description, the certificate extension with the hash of the permission description */
	private static final byte[] DESCRIPTION_OID = { 4, 0, 0x7F, 0, 7, 3, 1, 3, 1 };
	private static final ASN1ObjectIdentifier PLAIN_DESCRIPTION = new ASN1ObjectIdentifier("0.4.0.127.0.7.3.1.3.1.1");
	private static final ASN1ObjectIdentifier CA_PUBLIC_KEY = new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.1.2");
	private static final ASN1ObjectIdentifier MESSAGE_DIGEST = new ASN1ObjectIdentifier("1.2.840.113549.1.9.4");

	/** the data groups read: document type, given names, family names, date of birth */
	private static final int[] DATA_GROUPS = { 1, 4, 5, 8 };

	private final SecureRandom random = new SecureRandom();
	private final BigInteger terminalKey = privateKey();
	private final byte[] cvca;
	/** the certificates for the card, [terminal, DV, CVCA] */
	private final byte[][] certificates;
	private final byte[] description;
	private final Mac mac;

	/** the sessions by ID_PICC (Base64) */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private static final class Session {
		BigInteger key;
		byte[] publicKey;
		byte[][] dataGroups = new byte[DATA_GROUPS.length][];
		int read;
		byte[] cookie;
		String user;
	}

	EidTerminal() throws GeneralSecurityException, IOException {
		BigInteger cvcaKey = privateKey(), dvKey = privateKey();
		description = new DERSequence(new ASN1Encodable[] { PLAIN_DESCRIPTION, text(1, "18"), text(2, "DE"),
				text(3, "SecRouter"), text(4, "SecRouter stand-in on 127.0.0.1"),
				text(5, "Login with the eID card: document type, names and date of birth are read.") })
				.getEncoded(ASN1Encoding.DER);
		byte[] extension = tlv(0x65, tlv(0x73, Arrays.concatenate(tlv(0x06, DESCRIPTION_OID),
				tlv(0x80, MessageDigest.getInstance("SHA-256").digest(description)))));
		cvca = certificate("DESRCVCA00001", "DESRCVCA00001", cvcaKey, cvcaKey, 0xC0, new byte[0]);
		certificates = new byte[][] {
				certificate("DESRDV00001", "DESRTERM00001", terminalKey, dvKey, 0, extension),
				certificate("DESRCVCA00001", "DESRDV00001", dvKey, cvcaKey, 0x80, new byte[0]), cvca };
		mac = Mac.getInstance("HmacSHA256");
		byte[] key = new byte[32];
		random.nextBytes(key);
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
	}

	/** @return the CV certificate of the CVCA, the card's trust anchor */
	byte[] getCvcaCertificate() {
		return cvca.clone();
	}

	/** Answers one message. */
	byte[] answer(byte[] request) throws GeneralSecurityException, IOException {
		ASN1Sequence envelope = ASN1Sequence.getInstance(request);
		if (!ASN1Integer.getInstance(envelope.getObjectAt(0)).hasValue(1)) {
			throw new IOException("wrong message version");
		}
		ASN1TaggedObject message = ASN1TaggedObject.getInstance(envelope.getObjectAt(1));
		ASN1Sequence fields = ASN1Sequence.getInstance(message.getExplicitBaseObject());
		byte[][] f = new byte[fields.size()][];
		for (int i = 0; i < f.length; i++) {
			f[i] = ASN1OctetString.getInstance(fields.getObjectAt(i)).getOctets();
		}
		switch (message.getTagNo()) {
		case 0:
			ASN1Encodable[] certs = new ASN1Encodable[certificates.length];
			for (int i = 0; i < certs.length; i++) {
				certs[i] = new DEROctetString(certificates[i]);
			}
			return message(1, new DERSequence(certs), new DEROctetString(description));
		case 2:
			return terminalAuthentication(f[0], f[2]);
		case 4:
			return passiveAuthentication(session(f[0]), f[1], f[2], f[3]);
		case 5:
			return nextCommand(f[0], session(f[0]), f[1]);
		default:
			throw new IOException("unexpected message type " + message.getTagNo());
		}
	}

	/**
	 * @return the user of the session whose ID_PICC and cookie are given, else null; the session
	 *         ends with it
	 */
	String login(byte[] idPicc, byte[] cookie) {
		Session s = sessions.get(Base64.getEncoder().encodeToString(idPicc));
		if (s == null || s.cookie == null || !MessageDigest.isEqual(s.cookie, cookie)) {
			return null;
		}
		sessions.remove(Base64.getEncoder().encodeToString(idPicc));
		return s.user;
	}

	/** A new session with an ephemeral key; answers the key and the terminal's signature (TA). */
	private byte[] terminalAuthentication(byte[] idPicc, byte[] challenge) throws GeneralSecurityException, IOException {
		Session s = new Session();
		s.key = privateKey();
		s.publicKey = CURVE.getG().multiply(s.key).getEncoded(false);
		byte[] x = Arrays.copyOfRange(s.publicKey, 1, 33);
		sessions.put(Base64.getEncoder().encodeToString(idPicc), s);
		return message(3, new DEROctetString(s.publicKey), new DEROctetString(x),
				new DEROctetString(sign(terminalKey, Arrays.concatenate(idPicc, challenge, x))));
	}

	/**
	 * Checks EF.CardSecurity (ContentInfo with SignedData) and the chip authentication token
	 * CMAC(KDF(x(SK_PCD * PK_CA) || nonce, 2), 7F49 { 06 CA, 86 PK_PCD }); answers the first
	 * command.
	 */
	private byte[] passiveAuthentication(Session s, byte[] cardSecurity, byte[] nonce, byte[] token)
			throws GeneralSecurityException, IOException {
		ASN1Sequence signedData = ASN1Sequence.getInstance(
				ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(cardSecurity).getObjectAt(1)).getExplicitBaseObject());
		byte[] securityInfos = ASN1OctetString.getInstance(ASN1TaggedObject
				.getInstance(ASN1Sequence.getInstance(signedData.getObjectAt(2)).getObjectAt(1)).getExplicitBaseObject())
				.getOctets();
		X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(ASN1Set.getInstance(ASN1TaggedObject
						.getInstance(signedData.getObjectAt(3)), false).getObjectAt(0).toASN1Primitive().getEncoded()));
		ASN1Sequence signerInfo = ASN1Sequence.getInstance(
				ASN1Set.getInstance(signedData.getObjectAt(signedData.size() - 1)).getObjectAt(0));
		ASN1Set attributes = ASN1Set.getInstance(ASN1TaggedObject.getInstance(signerInfo.getObjectAt(3)), false);
		byte[] digest = MessageDigest.getInstance(AlgorithmIdentifier.getInstance(signerInfo.getObjectAt(2))
				.getAlgorithm().getId()).digest(securityInfos);
		boolean digestSigned = false;
		for (ASN1Encodable attribute : attributes) {
			ASN1Sequence a = ASN1Sequence.getInstance(attribute);
			digestSigned |= a.getObjectAt(0).equals(MESSAGE_DIGEST) && MessageDigest.isEqual(digest,
					ASN1OctetString.getInstance(ASN1Set.getInstance(a.getObjectAt(1)).getObjectAt(0)).getOctets());
		}
		Signature verifier = Signature.getInstance(AlgorithmIdentifier.getInstance(signerInfo.getObjectAt(4))
				.getAlgorithm().getId());
		verifier.initVerify(signer.getPublicKey());
		verifier.update(attributes.getEncoded(ASN1Encoding.DER));
		if (!digestSigned || !verifier.verify(ASN1OctetString.getInstance(signerInfo.getObjectAt(5)).getOctets())) {
			throw new GeneralSecurityException("EF.CardSecurity not signed");
		}
		for (ASN1Encodable info : ASN1Set.getInstance(securityInfos)) {
			ASN1Sequence i = ASN1Sequence.getInstance(info);
			if (i.getObjectAt(0).equals(CA_PUBLIC_KEY)) {
				byte[] k = CURVE.getCurve().decodePoint(SubjectPublicKeyInfo.getInstance(i.getObjectAt(1))
						.getPublicKeyData().getBytes()).multiply(s.key).normalize().getAffineXCoord().getEncoded();
				byte[] kdf = MessageDigest.getInstance("SHA-1").digest(
						Arrays.concatenate(k, nonce, new byte[] { 0, 0, 0, 2 }));
				byte[] data = tlv(0x7F49, Arrays.concatenate(tlv(0x06, CA_OID), tlv(0x86, s.publicKey)));
				CMac cmac = new CMac(AESEngine.newInstance());
				cmac.init(new KeyParameter(Arrays.copyOf(kdf, 16)));
				cmac.update(data, 0, data.length);
				byte[] expected = new byte[16];
				cmac.doFinal(expected, 0);
				if (!MessageDigest.isEqual(Arrays.copyOf(expected, 8), token)) {
					throw new GeneralSecurityException("wrong chip authentication token");
				}
				return command(s);
			}
		}
		throw new GeneralSecurityException("no chip authentication key in EF.CardSecurity");
	}

	/**
	 * Keeps a data group read; answers the next READ BINARY or, after the last, the session cookie:
	 * an HMAC over ID_PICC and the data groups, for the user "given names family names".
	 */
	private byte[] nextCommand(byte[] idPicc, Session s, byte[] response) throws IOException {
		int n = response.length - 2;
		if (s.read == DATA_GROUPS.length || n < 0 || response[n] != (byte) 0x90 || response[n + 1] != 0) {
			throw new IOException("READ BINARY failed");
		}
		s.dataGroups[s.read++] = Arrays.copyOf(response, n);
		if (s.read < DATA_GROUPS.length) {
			return command(s);
		}
		s.user = text(s.dataGroups[1]) + " " + text(s.dataGroups[2]);
		synchronized (mac) {
			mac.update(idPicc);
			for (byte[] dataGroup : s.dataGroups) {
				mac.update(dataGroup);
			}
			s.cookie = mac.doFinal();
		}
		return message(6, new DERTaggedObject(true, 0, new DEROctetString(s.cookie)));
	}

	/** The plain READ BINARY of the next data group by its short file identifier. */
	private static byte[] command(Session s) throws IOException {
		byte[] readBinary = { 0x00, (byte) 0xB0, (byte) (0x80 | DATA_GROUPS[s.read]), 0x00, 0x00 };
		return message(6, new DERTaggedObject(true, 1, new DEROctetString(readBinary)));
	}

	private Session session(byte[] idPicc) throws IOException {
		Session s = sessions.get(Base64.getEncoder().encodeToString(idPicc));
		if (s == null) {
			throw new IOException("no terminal authentication for this ID_PICC");
		}
		return s;
	}

	/** The text of a data group, a string in an application tag. */
	private static String text(byte[] dataGroup) {
		return ((ASN1String) ASN1TaggedObject.getInstance(dataGroup).getExplicitBaseObject()).getString();
	}

	private static DERTaggedObject text(int tag, String text) {
		return new DERTaggedObject(true, tag, new DERUTF8String(text));
	}

	private static byte[] message(int type, ASN1Encodable... fields) throws IOException {
		return new DERSequence(new ASN1Encodable[] { new ASN1Integer(1),
				new DERTaggedObject(true, type, new DERSequence(fields)) }).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * A CV certificate of an authentication terminal, valid from today for a year: CHAT with the
	 * role and the rights to read the data groups, ECDSA-SHA256 key and signature (r || s).
	 */
	private byte[] certificate(String car, String chr, BigInteger holderKey, BigInteger signerKey, int role,
			byte[] extensions) throws GeneralSecurityException {
		byte[] chat = tlv(0x7F4C, Arrays.concatenate(tlv(0x06, AT_OID),
				tlv(0x53, new byte[] { (byte) role, 0, 0, (byte) 0x99, 0 })));
		byte[] body = tlv(0x7F4E, Arrays.concatenate(new byte[][] { tlv(0x5F29, new byte[] { 0 }), tlv(0x42, ascii(car)),
				tlv(0x7F49, Arrays.concatenate(tlv(0x06, TA_OID),
						tlv(0x86, CURVE.getG().multiply(holderKey).getEncoded(false)))),
				tlv(0x5F20, ascii(chr)), chat, tlv(0x5F25, date(LocalDate.now())),
				tlv(0x5F24, date(LocalDate.now().plusYears(1))), extensions }));
		return tlv(0x7F21, Arrays.concatenate(body, tlv(0x5F37, sign(signerKey, body))));
	}

	/** YYMMDD, one digit a byte */
	private static byte[] date(LocalDate d) {
		int y = d.getYear() % 100, m = d.getMonthValue(), day = d.getDayOfMonth();
		return new byte[] { (byte) (y / 10), (byte) (y % 10), (byte) (m / 10), (byte) (m % 10), (byte) (day / 10),
				(byte) (day % 10) };
	}

	/** ECDSA with SHA-256, the signature as r || s. */
	private static byte[] sign(BigInteger key, byte[] data) throws GeneralSecurityException {
		ECDSASigner ecdsa = new ECDSASigner();
		ecdsa.init(true, new ECPrivateKeyParameters(key, new ECDomainParameters(CURVE)));
		BigInteger[] rs = ecdsa.generateSignature(MessageDigest.getInstance("SHA-256").digest(data));
		return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
	}

	private BigInteger privateKey() {
		return BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), random);
	}

	/** A BER-TLV data object with a one- or two-byte tag. */
	private static byte[] tlv(int tag, byte[] value) {
		byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		byte[] l = value.length > 0xFF ? new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length }
				: value.length > 0x7F ? new byte[] { (byte) 0x81, (byte) value.length } : new byte[] { (byte) value.length };
		return Arrays.concatenate(t, l, value);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
