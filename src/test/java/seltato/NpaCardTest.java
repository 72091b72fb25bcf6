package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The eID card on the CT-API stand-in: PACE, secure messaging, terminal and chip authentication,
 * PIN change.
 */
class NpaCardTest {

	private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("brainpoolP256r1");

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final BigInteger CVCA_KEY = key(), DV_KEY = key(), TERMINAL_KEY = key();

	/** CHAT of an authentication terminal that may read the names (DG4, DG5). */
	private static byte[] chat;

	private static CvCertificate[] chain;

	@BeforeAll
	static void makeCertificates(@TempDir Path dir) throws Exception {
		TlvNode template = new TlvNode(0x7F4C, new Asn1ObjectIdentifier(Asn1ObjectIdentifier.AUTHENTICATION_TERMINAL)
			.encode());
		template.appendValue(new TlvNode(0x53, new byte[] { 0, 0, 0, 0, 0x18 }).encode());
		chat = template.encode();
		byte[] cvca = certificate("DECVCA00001", "DECVCA00001", CVCA_KEY, CVCA_KEY);
		Path cvcaFile = dir.resolve("cvca.cvcert");
		Files.write(cvcaFile, cvca);
		System.setProperty("ctapi.eid.cvca", cvcaFile.toString());
		System.setProperty("ctapi.card", "eid");
		chain = new CvCertificate[] {
			new CvCertificate(certificate("DEDV00001", "DETERM00001", TERMINAL_KEY, DV_KEY)),
			new CvCertificate(certificate("DECVCA00001", "DEDV00001", DV_KEY, CVCA_KEY)), new CvCertificate(cvca) };
	}

	@AfterAll
	static void clearSettings() {
		System.clearProperty("ctapi.card");
		System.clearProperty("ctapi.eid.cvca");
	}

	@Test
	void paceSwitchesOnSecureMessagingAndAWrongPinCostsATry() throws Exception {
		NpaCard card = insertCard();
		for (int left = 2; left >= 1; left--) {
			SeltaToException wrong = assertThrows(SeltaToException.class,
				() -> card.establishPace(null, new PinCredentials("111111"), null));
			assertTrue(wrong.getMessage().contains("63C" + left), wrong.getMessage());
		}
		AuthResult pace = card.establishPace(new AuthorizationTemplate(chat), new PinCredentials("123456"), null);
		assertEquals(32, pace.getEphemeralPublicKey().length);
		// READ BINARY of EF.CardAccess: the card takes no plain command after PACE
		byte[] rsp = card.sendCommand(new byte[] { 0x00, (byte) 0xB0, (byte) 0x9C, 0x00, 0x00 });
		assertArrayEquals(ByteArrays.concat(pace.getCardAccess(), new byte[] { (byte) 0x90, 0x00 }), rsp);
	}

	@Test
	void terminalAndChipAuthenticationOpenTheDataGroups() throws Exception {
		NpaCard card = insertCard();
		AuthResult pace = card.establishPace(new AuthorizationTemplate(chat), new PinCredentials("123456"), null);
		byte[] challenge = card.performTerminalAuth(pace, chain);
		// SecRouter's part: an ephemeral key and the signature over ID_PICC, r_PICC and Comp(ephPK_PCD)
		byte[] ephemeralKey = CURVE.getG().multiply(key()).getEncoded(false);
		byte[] comp = Arrays.copyOfRange(ephemeralKey, 1, 33);
		card.initTerminalAuth(comp, null, sign(TERMINAL_KEY,
			ByteArrays.concat(ByteArrays.concat(pace.getEphemeralPublicKey(), challenge), comp)), chain);
		// the whole SignedData, read in several chunks
		assertTrue(Asn1Reader.read(card.readCardSecurity()) instanceof Asn1Sequence);
		ByteArrayPair chipAuth = card.performChipAuth(ephemeralKey);
		assertEquals(8, chipAuth.getFirst().length);
		assertEquals(8, chipAuth.getSecond().length);
		byte[] dg4 = card.sendCommand(new byte[] { 0x00, (byte) 0xB0, (byte) 0x84, 0x00, 0x00 });
		assertArrayEquals(ByteArrays.concat(ByteArrays.concat(new byte[] { 0x64, 7, 0x0C, 5 }, "ERIKA".getBytes()),
			new byte[] { (byte) 0x90, 0x00 }), dg4);
	}

	@Test
	void setPinChangesThePin() throws Exception {
		NpaCard card = insertCard();
		card.setPin("123456".getBytes(), "654321".getBytes());
		assertThrows(SeltaToException.class, () -> card.establishPace(null, new PinCredentials("123456"), null));
		card.establishPace(null, new PinCredentials("654321"), null);
	}

	/** The card manager opens the eID card in the reader as an NpaCard. */
	private static NpaCard insertCard() throws Exception {
		CardManager manager = new CardManager(CardManagerTest.session(null, null, null));
		manager.loginWithReader(null, "CT-API Port1 Kobil Kaan", false, true, true, false, false, null, null, null,
			false, null);
		return (NpaCard) manager.getSmartCard();
	}

	private static BigInteger key() {
		return new BigInteger(250, RANDOM).add(BigInteger.ONE);
	}

	/** A CV certificate of an authentication terminal (or its CAs) with the CHAT above. */
	private static byte[] certificate(String car, String chr, BigInteger holderKey, BigInteger signerKey)
		throws Exception {
		TlvNode publicKey = new TlvNode(0x7F49, new Asn1ObjectIdentifier(Asn1ObjectIdentifier.TA_PROTOCOL).encode());
		publicKey.appendValue(new TlvNode(0x86, CURVE.getG().multiply(holderKey).getEncoded(false)).encode());
		TlvNode body = new TlvNode(0x7F4E, new TlvNode(0x5F29, new byte[] { 0 }).encode());
		body.appendValue(new TlvNode(0x42, car.getBytes()).encode());
		body.appendValue(publicKey.encode());
		body.appendValue(new TlvNode(0x5F20, chr.getBytes()).encode());
		body.appendValue(chat);
		body.appendValue(new TlvNode(0x5F25, new byte[] { 2, 5, 0, 1, 0, 1 }).encode());
		body.appendValue(new TlvNode(0x5F24, new byte[] { 3, 5, 1, 2, 3, 1 }).encode());
		TlvNode cert = new TlvNode(0x7F21, body.encode());
		cert.appendValue(new TlvNode(0x5F37, sign(signerKey, body.encode())).encode());
		return cert.encode();
	}

	/** ECDSA with SHA-256 as r || s. */
	private static byte[] sign(BigInteger key, byte[] data) throws Exception {
		ECDSASigner ecdsa = new ECDSASigner();
		ecdsa.init(true, new ECPrivateKeyParameters(key, new ECDomainParameters(CURVE)));
		BigInteger[] rs = ecdsa.generateSignature(MessageDigest.getInstance("SHA-256").digest(data));
		return ByteArrays.concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
	}
}
