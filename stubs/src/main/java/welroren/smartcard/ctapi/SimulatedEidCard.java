// Stand-in: replaces the chip of a German eID card (nPA): PACE, secure messaging, terminal and chip authentication, data groups.
package welroren.smartcard.ctapi;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Simulated German eID card on brainpoolP256r1 (standardized domain parameters 13).
 * <ul>
 * <li>PACE-ECDH-GM-AES-CBC-CMAC-128 with the PIN (password 3), three tries; a
 * wrong PIN fails the last GENERAL AUTHENTICATE with 63Cx (x tries left), none
 * left gives 6983; MSE:Set AT for PACE answers 63Cx once tries are used. After
 * PACE every command must come under secure messaging (a plain one ends it with
 * 6988).</li>
 * <li>RESET RETRY COUNTER 00 2C 02 03 with a new PIN after PACE with the PIN.</li>
 * <li>Terminal authentication: MSE:Set DST, PSO:Verify Certificate (each CV
 * certificate checked with the key of its CAR, ECDSA SHA-256), GET CHALLENGE,
 * MSE:Set AT, EXTERNAL AUTHENTICATE over ID_PICC || r_PICC || Comp(ephPK_PCD) ||
 * auxiliary data.</li>
 * <li>Chip authentication v2 with a static key of the card: 7C { 81 nonce, 82
 * token }; secure messaging ends with that response, and the data groups can then
 * be read with plain READ BINARY (SFI = data group number).</li>
 * <li>Files (FID 01xx, SFI xx): EF.CardAccess (1C); EF.CardSecurity (1D, after
 * terminal authentication), a CMS SignedData (ContentInfo) over the SecurityInfos with the
 * chip-authentication key, signed by a document signer key of the card; DG1
 * document type "ID", DG4 given names, DG5 family names, DG8 date of birth.</li>
 * </ul>
 * Settings (Java system properties):
 * <ul>
 * <li>{@code ctapi.eid.pin}: the PIN at insertion (default 123456)</li>
 * <li>{@code ctapi.eid.cvca}: file with the CV certificate of the trusted CVCA;
 * without it the card trusts no terminal certificate</li>
 * <li>{@code ctapi.eid.givennames}, {@code ctapi.eid.familynames},
 * {@code ctapi.eid.birthdate}: DG4, DG5, DG8 (default ERIKA, MUSTERMANN,
 * 19640812)</li>
 * </ul>
 */
public class SimulatedEidCard implements SimulatedCard {

	/** The ATR of the German eID card. */
	public static final byte[] ATR = { 0x3B, (byte) 0x8A, (byte) 0x80, 0x01, (byte) 0x80, 0x31, (byte) 0xF8, 0x73,
			(byte) 0xF7, 0x41, (byte) 0xE0, (byte) 0x82, (byte) 0x90, 0x00, 0x75 };

	private static final byte[] PACE_OID = { 4, 0, 0x7F, 0, 7, 2, 2, 4, 2, 2 };
	private static final byte[] TA_OID = { 4, 0, 0x7F, 0, 7, 2, 2, 2, 2, 3 };
	private static final byte[] CA_OID = { 4, 0, 0x7F, 0, 7, 2, 2, 3, 2, 2 };
	private static final byte[] EID_AID = { (byte) 0xE8, 0x07, 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x02 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("brainpoolP256r1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

	private final SecureRandom random = new SecureRandom();
	/** The files by SFI. */
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	/** The public keys of the certificate holders the card knows, by CHR. */
	private final Map<String, ECPoint> keys = new HashMap<String, ECPoint>();
	private final BigInteger caPrivateKey;
	private String cvca;

	private String pin;
	private int retries = 3;

	private byte[] file;
	private int paceStep;
	private BigInteger nonce;
	private ECPoint generator;
	private BigInteger paceKey;
	private ECPoint pcdKey;
	private byte[] idPicc;
	private byte[][] paceKeys;
	private byte[][] newKeys;
	private byte[] kEnc;
	private byte[] kMac;
	private long ssc;
	private boolean secureMessaging;

	private ECPoint verifier;
	private String verifierName;
	private byte[] challenge;
	private ECPoint terminalKey;
	private byte[] terminalEphemeral;
	private byte[] auxiliaryData;
	private boolean terminalAuthenticated;
	private boolean chipAuthPending;
	private boolean chipAuthenticated;

	public SimulatedEidCard() throws Exception {
		pin = System.getProperty("ctapi.eid.pin", "123456");
		String cvcaFile = System.getProperty("ctapi.eid.cvca");
		if (cvcaFile != null) {
			Map<Integer, byte[]> body = parse(parse(parse(Files.readAllBytes(Paths.get(cvcaFile))).get(0x7F21))
					.get(0x7F4E));
			cvca = new String(body.get(0x5F20), StandardCharsets.ISO_8859_1);
			keys.put(cvca, CURVE.getCurve().decodePoint(parse(body.get(0x7F49)).get(0x86)));
		}
		caPrivateKey = privateKey();
		byte[] caPublicKey = CURVE.getG().multiply(caPrivateKey).getEncoded(false);

		ASN1Encodable[] infos = {
				new DERSequence(new ASN1Encodable[] { oid(PACE_OID), new ASN1Integer(2), new ASN1Integer(13) }),
				new DERSequence(new ASN1Encodable[] { oid(CA_OID), new ASN1Integer(2), new ASN1Integer(1) }),
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.3.2"),
						new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("0.4.0.127.0.7.1.2"),
								new ASN1Integer(13) }),
						new ASN1Integer(1) }),
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.2"),
						new ASN1Integer(2) }) };
		files.put(0x1C, new DERSet(infos).getEncoded(ASN1Encoding.DER));
		ASN1Encodable[] all = Arrays.copyOf(infos, infos.length + 1);
		all[infos.length] = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.1.2"),
				new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
						TeleTrusTObjectIdentifiers.brainpoolP256r1), caPublicKey),
				new ASN1Integer(1) });
		files.put(0x1D, cardSecurity(new DERSet(all).getEncoded(ASN1Encoding.DER)));
		files.put(1, dataGroup(1, 0x13, "ID"));
		files.put(4, dataGroup(4, 0x0C, System.getProperty("ctapi.eid.givennames", "ERIKA")));
		files.put(5, dataGroup(5, 0x0C, System.getProperty("ctapi.eid.familynames", "MUSTERMANN")));
		files.put(8, dataGroup(8, 0x12, System.getProperty("ctapi.eid.birthdate", "19640812")));
	}

	public byte[] getAtr() {
		return ATR.clone();
	}

	public void reset() {
		file = null;
		paceStep = 0;
		secureMessaging = false;
		terminalAuthenticated = false;
		chipAuthPending = false;
		chipAuthenticated = false;
		verifier = null;
		challenge = null;
		terminalKey = null;
	}

	public byte[] process(byte[] apdu) {
		try {
			Command c = new Command(apdu);
			boolean protect = secureMessaging;
			if (protect && ((c.cla & 0x0C) != 0x0C || (c = unwrap(c)) == null)) {
				secureMessaging = false;
				return CtApi.sw(0x6988);
			}
			byte[] rsp = execute(c);
			if (protect) {
				rsp = wrap(rsp);
			}
			// after PACE the new session keys, after chip authentication no secure messaging
			if (newKeys != null) {
				kEnc = newKeys[0];
				kMac = newKeys[1];
				ssc = 0;
				secureMessaging = true;
				newKeys = null;
			}
			secureMessaging &= !chipAuthenticated;
			return rsp;
		} catch (GeneralSecurityException e) {
			return CtApi.sw(0x6300);
		} catch (RuntimeException e) {
			return CtApi.sw(0x6A80);
		}
	}

	/** A command APDU, short or extended; le is -1 without Le. */
	private static final class Command {
		final int cla, ins, p1, p2, le;
		final byte[] data;

		Command(byte[] apdu) {
			cla = apdu[0] & 0xFF;
			ins = apdu[1] & 0xFF;
			p1 = apdu[2] & 0xFF;
			p2 = apdu[3] & 0xFF;
			boolean extended = apdu.length > 6 && apdu[4] == 0;
			int off = extended ? 7 : 5;
			int lc = apdu.length <= off ? 0 : extended ? (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF : apdu[4] & 0xFF;
			data = lc == 0 ? new byte[0] : Arrays.copyOfRange(apdu, off, off + lc);
			int leOff = apdu.length == off ? off - (extended ? 2 : 1) : off + lc;
			le = apdu.length <= leOff ? -1 : le(Arrays.copyOfRange(apdu, leOff, apdu.length));
		}

		Command(int cla, int ins, int p1, int p2, byte[] data, int le) {
			this.cla = cla;
			this.ins = ins;
			this.p1 = p1;
			this.p2 = p2;
			this.data = data;
			this.le = le;
		}

		static int le(byte[] le) {
			int n = le.length == 1 ? le[0] & 0xFF : (le[0] & 0xFF) << 8 | le[1] & 0xFF;
			return n == 0 ? (le.length == 1 ? 256 : 65536) : n;
		}
	}

	private byte[] execute(Command c) throws GeneralSecurityException {
		switch (c.ins) {
		case 0xA4:
			return select(c);
		case 0xB0:
			return readBinary(c);
		case 0x22:
			return manageSecurityEnvironment(c.p1 << 8 | c.p2, parse(c.data));
		case 0x86:
			return generalAuthenticate(parse(parse(c.data).get(0x7C)));
		case 0x2A:
			return (c.p1 << 8 | c.p2) == 0xBE ? verifyCertificate(parse(c.data)) : CtApi.sw(0x6A86);
		case 0x84:
			challenge = new byte[c.le];
			random.nextBytes(challenge);
			return CtApi.concat(challenge, OK);
		case 0x82:
			return externalAuthenticate(c.data);
		case 0x2C:
			if (c.p1 != 2 || c.p2 != 3 || c.data.length == 0) {
				return CtApi.sw(0x6A86);
			}
			if (!secureMessaging) {
				return CtApi.sw(0x6982);
			}
			pin = new String(c.data, StandardCharsets.ISO_8859_1);
			retries = 3;
			return OK;
		default:
			return CtApi.sw(0x6D00);
		}
	}

	/** SELECT of the MF, of the eID application, or of an EF of the MF by its FID 01xx. */
	private byte[] select(Command c) {
		if (c.p1 == 0 && Arrays.equals(c.data, new byte[] { 0x3F, 0 }) || c.p1 == 4 && Arrays.equals(c.data, EID_AID)) {
			file = null;
			return OK;
		}
		if (c.p1 != 2 || c.data.length != 2 || c.data[0] != 1) {
			return CtApi.sw(0x6A82);
		}
		int sfi = c.data[1] & 0xFF;
		if (!files.containsKey(sfi)) {
			return CtApi.sw(0x6A82);
		}
		if (!readable(sfi)) {
			return CtApi.sw(0x6982);
		}
		file = files.get(sfi);
		return c.p2 == 4 ? CtApi.concat(CtApi.tlv(0x62, CtApi.tlv(0x80, new byte[] { (byte) (file.length >> 8),
				(byte) file.length })), OK) : OK;
	}

	/** EF.CardAccess always, EF.CardSecurity after terminal authentication, data groups after chip authentication. */
	private boolean readable(int sfi) {
		return sfi == 0x1C || terminalAuthenticated && (sfi == 0x1D || chipAuthenticated);
	}

	private byte[] readBinary(Command c) {
		int offset = c.p1 << 8 | c.p2;
		if ((c.p1 & 0x80) != 0) {
			int sfi = c.p1 & 0x1F;
			if (!files.containsKey(sfi)) {
				return CtApi.sw(0x6A82);
			}
			if (!readable(sfi)) {
				return CtApi.sw(0x6982);
			}
			file = files.get(sfi);
			offset = c.p2;
		}
		if (file == null) {
			return CtApi.sw(0x6986);
		}
		if (offset > file.length) {
			return CtApi.sw(0x6B00);
		}
		int n = Math.min(c.le, file.length - offset);
		// Le 00 (0000) asks for all bytes up to the end; another Le for exactly that many
		boolean all = c.le == 256 || c.le == 65536;
		return CtApi.concat(Arrays.copyOfRange(file, offset, offset + n), n < c.le && !all ? CtApi.sw(0x6282) : OK);
	}

	private byte[] manageSecurityEnvironment(int p1p2, Map<Integer, byte[]> dos) {
		switch (p1p2) {
		case 0xC1A4: // PACE
			if (!Arrays.equals(dos.get(0x80), PACE_OID) || !Arrays.equals(dos.get(0x83), new byte[] { 3 })) {
				return CtApi.sw(0x6A80);
			}
			if (retries == 0) {
				return CtApi.sw(0x6983);
			}
			terminalAuthenticated = false;
			chipAuthenticated = false;
			paceStep = 1;
			return retries < 3 ? CtApi.sw(0x63C0 | retries) : OK;
		case 0x81B6: // the key that verifies the next CV certificate
			verifierName = new String(dos.get(0x83), StandardCharsets.ISO_8859_1);
			verifier = keys.get(verifierName);
			return verifier == null ? CtApi.sw(0x6A88) : OK;
		case 0x81A4: // terminal authentication
			terminalKey = keys.get(new String(dos.get(0x83), StandardCharsets.ISO_8859_1));
			terminalEphemeral = dos.get(0x91);
			auxiliaryData = dos.containsKey(0x67) ? tlv(0x67, dos.get(0x67)) : new byte[0];
			return !Arrays.equals(dos.get(0x80), TA_OID) || terminalKey == null || terminalEphemeral == null
					? CtApi.sw(0x6A88) : OK;
		case 0x41A4: // chip authentication
			chipAuthPending = terminalAuthenticated && Arrays.equals(dos.get(0x80), CA_OID);
			return chipAuthPending ? OK : CtApi.sw(0x6982);
		default:
			return CtApi.sw(0x6A86);
		}
	}

	/** PSO:Verify Certificate: 7F4E body and 5F37 signature; the holder's key is known afterwards. */
	private byte[] verifyCertificate(Map<Integer, byte[]> cert) throws GeneralSecurityException {
		byte[] body = cert.get(0x7F4E);
		Map<Integer, byte[]> fields = parse(body);
		if (verifier == null || !verifierName.equals(new String(fields.get(0x42), StandardCharsets.ISO_8859_1))) {
			return CtApi.sw(0x6A88);
		}
		verify(verifier, tlv(0x7F4E, body), cert.get(0x5F37));
		keys.put(new String(fields.get(0x5F20), StandardCharsets.ISO_8859_1),
				CURVE.getCurve().decodePoint(parse(fields.get(0x7F49)).get(0x86)));
		verifier = null;
		return OK;
	}

	private byte[] externalAuthenticate(byte[] signature) throws GeneralSecurityException {
		if (terminalKey == null || challenge == null || idPicc == null) {
			return CtApi.sw(0x6985);
		}
		byte[] signed = CtApi.concat(CtApi.concat(idPicc, challenge), CtApi.concat(terminalEphemeral, auxiliaryData));
		challenge = null;
		verify(terminalKey, signed, signature);
		terminalAuthenticated = true;
		return OK;
	}

	/** The PACE steps and chip authentication. */
	private byte[] generalAuthenticate(Map<Integer, byte[]> dos) throws GeneralSecurityException {
		if (chipAuthPending && dos.containsKey(0x80)) {
			chipAuthPending = false;
			ECPoint pcd = CURVE.getCurve().decodePoint(dos.get(0x80));
			if (!Arrays.equals(pcd.getAffineXCoord().getEncoded(), terminalEphemeral)) {
				return CtApi.sw(0x6A80);
			}
			byte[] k = pcd.multiply(caPrivateKey).normalize().getAffineXCoord().getEncoded();
			byte[] r = new byte[8];
			random.nextBytes(r);
			byte[] token = cmac(kdf(CtApi.concat(k, r), 2), publicKey(CA_OID, dos.get(0x80)));
			chipAuthenticated = true;
			return CtApi.concat(tlv(0x7C, CtApi.concat(tlv(0x81, r), tlv(0x82, token))), OK);
		}
		int step = paceStep;
		paceStep = 0;
		if (step == 1 && dos.isEmpty()) {
			byte[] s = new byte[16];
			random.nextBytes(s);
			nonce = new BigInteger(1, s);
			byte[] z = aes(true, kdf(pin.getBytes(StandardCharsets.ISO_8859_1), 3), new byte[16], s);
			paceStep = 2;
			return CtApi.concat(tlv(0x7C, tlv(0x80, z)), OK);
		}
		if (step == 2 && dos.containsKey(0x81)) {
			BigInteger mapKey = privateKey();
			ECPoint h = CURVE.getCurve().decodePoint(dos.get(0x81)).multiply(mapKey);
			generator = CURVE.getG().multiply(nonce).add(h).normalize();
			paceStep = 3;
			return CtApi.concat(tlv(0x7C, tlv(0x82, CURVE.getG().multiply(mapKey).getEncoded(false))), OK);
		}
		if (step == 3 && dos.containsKey(0x83)) {
			pcdKey = CURVE.getCurve().decodePoint(dos.get(0x83));
			paceKey = privateKey();
			byte[] k = pcdKey.multiply(paceKey).normalize().getAffineXCoord().getEncoded();
			paceKeys = new byte[][] { kdf(k, 1), kdf(k, 2) };
			paceStep = 4;
			return CtApi.concat(tlv(0x7C, tlv(0x84, generator.multiply(paceKey).getEncoded(false))), OK);
		}
		if (step == 4 && dos.containsKey(0x85)) {
			ECPoint picc = generator.multiply(paceKey).normalize();
			if (!Arrays.equals(dos.get(0x85), cmac(paceKeys[1], publicKey(PACE_OID, picc.getEncoded(false))))) {
				retries--;
				return CtApi.sw(retries == 0 ? 0x6983 : 0x63C0 | retries);
			}
			retries = 3;
			idPicc = picc.getAffineXCoord().getEncoded();
			byte[] token = tlv(0x86, cmac(paceKeys[1], publicKey(PACE_OID, pcdKey.getEncoded(false))));
			if (cvca != null) {
				token = CtApi.concat(token, tlv(0x87, cvca.getBytes(StandardCharsets.ISO_8859_1)));
			}
			newKeys = paceKeys;
			return CtApi.concat(tlv(0x7C, token), OK);
		}
		return CtApi.sw(0x6985);
	}

	/** Checks the MAC of a protected command and returns the plain one, or null. */
	private Command unwrap(Command c) throws GeneralSecurityException {
		ssc++;
		Map<Integer, byte[]> dos = parse(c.data);
		byte[] header = pad(new byte[] { (byte) c.cla, (byte) c.ins, (byte) c.p1, (byte) c.p2 });
		byte[] input = header;
		if (dos.containsKey(0x87)) {
			input = CtApi.concat(input, tlv(0x87, dos.get(0x87)));
		}
		if (dos.containsKey(0x97)) {
			input = CtApi.concat(input, tlv(0x97, dos.get(0x97)));
		}
		if (!Arrays.equals(dos.get(0x8E), mac(input))) {
			return null;
		}
		byte[] data = new byte[0];
		if (dos.containsKey(0x87)) {
			byte[] cryptogram = dos.get(0x87);
			data = unpad(aes(false, kEnc, iv(), Arrays.copyOfRange(cryptogram, 1, cryptogram.length)));
		}
		return new Command(c.cla & ~0x0C, c.ins, c.p1, c.p2, data, dos.containsKey(0x97) ? Command.le(dos.get(0x97)) : -1);
	}

	/** Protects a response: 87 data, 99 status, 8E MAC, then the status. */
	private byte[] wrap(byte[] rsp) throws GeneralSecurityException {
		ssc++;
		byte[] sw = Arrays.copyOfRange(rsp, rsp.length - 2, rsp.length);
		byte[] dos = new byte[0];
		if (rsp.length > 2) {
			dos = tlv(0x87, CtApi.concat(new byte[] { 1 }, aes(true, kEnc, iv(), pad(Arrays.copyOf(rsp, rsp.length - 2)))));
		}
		dos = CtApi.concat(dos, tlv(0x99, sw));
		return CtApi.concat(CtApi.concat(dos, tlv(0x8E, mac(dos))), sw);
	}

	private byte[] mac(byte[] data) {
		return cmac(kMac, pad(CtApi.concat(counter(), data)));
	}

	private byte[] iv() throws GeneralSecurityException {
		return aes(true, kEnc, new byte[16], counter());
	}

	/** The send sequence counter as one block. */
	private byte[] counter() {
		byte[] block = new byte[16];
		for (int i = 0; i < 8; i++) {
			block[15 - i] = (byte) (ssc >> (8 * i));
		}
		return block;
	}

	private BigInteger privateKey() {
		BigInteger d;
		do {
			d = new BigInteger(CURVE.getN().bitLength(), random);
		} while (d.signum() == 0 || d.compareTo(CURVE.getN()) >= 0);
		return d;
	}

	/** ECDSA with SHA-256, the signature as r || s. */
	private static void verify(ECPoint key, byte[] data, byte[] signature) throws GeneralSecurityException {
		ECDSASigner ecdsa = new ECDSASigner();
		ecdsa.init(false, new ECPublicKeyParameters(key, DOMAIN));
		int half = signature.length / 2;
		if (!ecdsa.verifySignature(MessageDigest.getInstance("SHA-256").digest(data),
				new BigInteger(1, Arrays.copyOf(signature, half)),
				new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)))) {
			throw new GeneralSecurityException("wrong signature");
		}
	}

	/** KDF of TR-03110: the first 16 bytes of SHA-1(secret || 00 00 00 c). */
	private static byte[] kdf(byte[] secret, int c) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(CtApi.concat(secret, new byte[] { 0, 0, 0, (byte) c }));
		return Arrays.copyOf(hash, 16);
	}

	private static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(iv));
		return aes.doFinal(data);
	}

	/** The first 8 bytes of AES-CMAC. */
	private static byte[] cmac(byte[] key, byte[] data) {
		CMac cmac = new CMac(AESEngine.newInstance());
		cmac.init(new KeyParameter(key));
		cmac.update(data, 0, data.length);
		byte[] mac = new byte[16];
		cmac.doFinal(mac, 0);
		return Arrays.copyOf(mac, 8);
	}

	private static byte[] pad(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	private static byte[] unpad(byte[] data) {
		int end = data.length - 1;
		while (data[end] == 0) {
			end--;
		}
		if (data[end] != (byte) 0x80) {
			throw new IllegalArgumentException("no padding");
		}
		return Arrays.copyOf(data, end);
	}

	/** The public key data object 7F49 { 06 oid, 86 point }. */
	private static byte[] publicKey(byte[] oid, byte[] point) {
		return tlv(0x7F49, CtApi.concat(tlv(0x06, oid), tlv(0x86, point)));
	}

	/** The data objects of a BER-TLV list by tag, the first of each. */
	private static Map<Integer, byte[]> parse(byte[] b) {
		Map<Integer, byte[]> dos = new HashMap<Integer, byte[]>();
		int i = 0;
		while (i < b.length) {
			int tag = b[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = tag << 8 | b[i++] & 0xFF;
			}
			int len = b[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = len << 8 | b[i++] & 0xFF;
				}
			}
			dos.putIfAbsent(tag, Arrays.copyOfRange(b, i, i + len));
			i += len;
		}
		if (i != b.length) {
			throw new IllegalArgumentException("truncated data object");
		}
		return dos;
	}

	/** A BER-TLV data object with a one- or two-byte tag. */
	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		if (value.length > 0xFF) {
			out.write(0x82);
			out.write(value.length >> 8);
		} else if (value.length > 0x7F) {
			out.write(0x81);
		}
		out.write(value.length);
		out.writeBytes(value);
		return out.toByteArray();
	}

	private static ASN1ObjectIdentifier oid(byte[] value) {
		return ASN1ObjectIdentifier.getInstance(tlv(0x06, value));
	}

	private static byte[] dataGroup(int number, int stringTag, String value) {
		return tlv(0x60 | number, tlv(stringTag, value.getBytes(StandardCharsets.UTF_8)));
	}

	/** EF.CardSecurity: SignedData over the SecurityInfos, signed by a new document signer key. */
	private static byte[] cardSecurity(byte[] securityInfos) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair signer = generator.generateKeyPair();
		AlgorithmIdentifier ecdsa = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
		V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
		X500Name name = new X500Name("CN=Document Signer,C=DE");
		tbs.setSerialNumber(new ASN1Integer(1));
		tbs.setIssuer(name);
		tbs.setSubject(name);
		tbs.setStartDate(new Time(new Date()));
		tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
		tbs.setSignature(ecdsa);
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(signer.getPublic().getEncoded()));
		TBSCertificate tbsCert = tbs.generateTBSCertificate();
		Certificate cert = Certificate.getInstance(new DERSequence(new ASN1Encodable[] { tbsCert, ecdsa,
				new DERBitString(sign(signer, tbsCert.getEncoded(ASN1Encoding.DER))) }));

		ASN1ObjectIdentifier securityObject = new ASN1ObjectIdentifier("0.4.0.127.0.7.3.2.1");
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		ASN1Set attributes = new DERSet(new ASN1Encodable[] {
				attribute("1.2.840.113549.1.9.3", securityObject),
				attribute("1.2.840.113549.1.9.4",
						new DEROctetString(MessageDigest.getInstance("SHA-256").digest(securityInfos))) });
		DERSequence signerInfo = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1),
				new DERSequence(new ASN1Encodable[] { name, new ASN1Integer(1) }), sha256,
				new DERTaggedObject(false, 0, attributes), ecdsa,
				new DEROctetString(sign(signer, attributes.getEncoded(ASN1Encoding.DER))) });
		DERSequence signedData = new DERSequence(new ASN1Encodable[] { new ASN1Integer(3), new DERSet(sha256),
				new DERSequence(new ASN1Encodable[] { securityObject,
						new DERTaggedObject(true, 0, new DEROctetString(securityInfos)) }),
				new DERTaggedObject(false, 0, new DERSet(cert)), new DERSet(signerInfo) });
		return new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"),
				new DERTaggedObject(true, 0, signedData) }).getEncoded(ASN1Encoding.DER);
	}

	/** A CMS attribute with one value. */
	private static DERSequence attribute(String type, ASN1Encodable value) {
		return new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(type), new DERSet(value) });
	}

	private static byte[] sign(KeyPair signer, byte[] data) throws GeneralSecurityException {
		Signature ecdsa = Signature.getInstance("SHA256withECDSA");
		ecdsa.initSign(signer.getPrivate());
		ecdsa.update(data);
		return ecdsa.sign();
	}
}
