/*
 * Tests each CT-API reader class and the signature card commands against the simulated CT-API,
 * steered through ctapi.* system properties. A PKCS#12 key store made once for the class provides
 * the card's certificate, and a precomputed SHA-256 DigestInfo of CHALLENGE is what the card
 * signs; verifies checks the result with the certificate. The reader test opens every reader on
 * its own port and matches its description against ReaderNames. The card tests build a
 * SignatureCard through SignatureCard.create on a KobilKaan or SCM reader and run PIN handling,
 * signing, deciphering and random numbers.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secauthenticator.LoginWizardTest.keyStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.ctapi.SimulatedSignatureCard;

/**
 * The CT-API readers and the signature card on the CT-API stand-in.
 */
class CtApiCardTest {

	private static final byte[] PIN = "123456".getBytes();

	private static final byte[] CHALLENGE = "login challenge".getBytes();

	@TempDir
	static Path dir;

	/**
	 * The certificate of the simulated card key, used to encrypt test keys and to verify
	 * signatures.
	 */
	private static X509Certificate cert;

	/** The SHA-256 DigestInfo of CHALLENGE, which the card signs with PKCS#1 v1.5. */
	private static byte[] digestInfo;

	/**
	 * Matches the reader constructors taking channel, API and port, so they can be held in one
	 * array.
	 */
	interface ReaderFactory {
		CtApiReader open(ApduChannel channel, CtApi api, int port) throws SeltaToException;
	}

	@BeforeAll
	static void loadCardKey() throws Exception {
		String p12 = keyStore(dir, "card.p12", "CN=Card Holder", "changeit", "30");
		System.setProperty("ctapi.p12", p12);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, "changeit".toCharArray());
		}
		cert = (X509Certificate) ks.getCertificate("key");
		byte[] prefix = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02,
				0x01, 0x05, 0x00, 0x04, 0x20 };
		// The fixed DigestInfo header followed by the 32-byte hash makes the data the card signs
		// with PKCS#1 v1.5.
		digestInfo = ByteArrays.concat(prefix, MessageDigest.getInstance("SHA-256").digest(CHALLENGE));
	}

	@AfterEach
	void clearSettings() {
		// Clears every card setting a test may set, so each test starts from the simulated
		// defaults.
		for (String s : new String[] { "ctapi.confirm", "ctapi.pin", "ctapi.firmware", "ctapi.signatures",
				"ctapi.egk", "ctapi.starcos" }) {
			System.clearProperty(s);
		}
	}

	@Test
	void everyReaderConnectsReadsTheAtrAndDescribesItself() throws Exception {
		// The order must follow ReaderNames.names: reader i is opened on port i + 1 and must match
		// name i.
		ReaderFactory[] readers = { CcvStarMedicComReader::new, CcvStarMedicReader::new, CherrySmartBoardReader::new,
				GermanTelematicsReader::new, HypercomReader::new, KobilKaanReader::new, Omnikey8751EHealthReader::new,
				OmnikeyCardManReader::new, (c, a, p) -> new OrgaReader(c, a, p, (byte) 1),
				ReinerSctCyberJackReader::new, ScmChipdriveDesktopReader::new, ScmChipdrivePinpadReader::new,
				ScmEHealthReader::new, TowitokoChipdriveReader::new };
		CtApi api = new CtApi();
		for (int i = 0; i < readers.length; i++) {
			int port = i + 1;
			CtApiReader reader = readers[i].open(new ApduChannel(api, port), api, port);
			// Every reader returns the simulated card's ATR.
			assertArrayEquals(SimulatedSignatureCard.ATR, reader.getAtr());
			String description = reader.getDescription();
			assertTrue(description.startsWith("CT-API Port" + port + " "), description);
			// the wizard takes the first known name the description contains
			String known = Arrays.stream(ReaderNames.names)
					.filter(n -> description.toLowerCase().contains(n.toLowerCase())).findFirst().orElse(null);
			assertEquals(ReaderNames.names[i], known);
			// display readers show the greeting
			assertEquals(reader instanceof DisplayCapable ? "ExampleCorp" : "", api.getDisplay(port));
			reader.disconnect();
		}
		// Port 20 is outside the loop's ports; the description also shows the firmware version.
		ReinerSctCyberJackReader cyberJack = new ReinerSctCyberJackReader(new ApduChannel(api, 20), api, 20);
		assertEquals("CT-API Port20 Reiner SCT cyberJack 3.1.5", cyberJack.getDescription());
		// A confirmed prompt returns an empty string; with confirm set to cancel the same call
		// fails with status 602.
		assertEquals("", cyberJack.displayAndConfirm("Freigabe Decrypt"));
		System.setProperty("ctapi.confirm", "cancel");
		assertEquals(602, assertThrows(SeltaToException.class, () -> cyberJack.displayAndConfirm("Freigabe Decrypt"))
				.getStatus());
		// With firmware 4.15 set, the SCM pinpad reader cannot be opened.
		System.setProperty("ctapi.firmware", "4.15");
		assertThrows(SeltaToException.class, () -> new ScmChipdrivePinpadReader(new ApduChannel(api, 21), api, 21));
	}

	@Test
	void hbaReadsCertificatesVerifiesAndChangesThePinAuthenticatesDeciphersAndSigns() throws Exception {
		// With egk set to false the card is treated as a health professional card rather than an
		// eGK.
		System.setProperty("ctapi.egk", "false");
		CtApi api = new CtApi();
		KobilKaanReader reader = new KobilKaanReader(new ApduChannel(api, 1), api, 1);
		reader.getAtr();
		SignatureCard card = SignatureCard.create(new CardConnection(reader, (byte) 1));
		assertFalse(card instanceof MultiSignatureCard);
		// the card type comes from the leading bytes of the 14-byte card number
		assertEquals("dgnservice eArztausweis", card.getCardName());
		// The simulated card returns the same certificate for signature, authentication and
		// encryption.
		assertArrayEquals(cert.getEncoded(), card.readSignatureCertificate());
		assertArrayEquals(cert.getEncoded(), card.readAuthCertificate());
		assertArrayEquals(cert.getEncoded(), card.readEncryptionCertificate());
		// A card without attribute certificates gives null rather than an empty result.
		assertNull(card.readAttributeCertificates());

		SeltaToException wrong = assertThrows(SeltaToException.class, () -> card.verifyPin("654321".getBytes()));
		assertEquals(603, wrong.getStatus());
		// The error code is the remaining number of tries, here 2 after one wrong entry.
		assertEquals(2, wrong.getErrorCode());
		// The correct PIN resets the counter, which is why the later loop starts again at 2.
		card.verifyPin(PIN);

		// INTERNAL AUTHENTICATE with key 82
		assertTrue(verifies(card.computeSignature(digestInfo)));
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, cert);
		assertArrayEquals(key, card.decipher(rsa.doFinal(key)));

		byte[] newPin = "24681357".getBytes();
		card.changePin(PIN, newPin);
		// the new PIN typed on the reader's PIN pad unlocks the signature key
		System.setProperty("ctapi.pin", "24681357");
		// The PIN is no longer passed in the call; the pad supplies the new one set through
		// ctapi.pin.
		assertTrue(verifies(card.signDataWithSecret(digestInfo, null, true, null)));

		// Three wrong entries count the remaining tries down 2, 1, 0.
		for (int left = 2; left >= 0; left--) {
			assertEquals(left, assertThrows(SeltaToException.class, () -> card.verifyPin(PIN)).getErrorCode());
		}
		// Once blocked, even the correct PIN fails with 603 and no try count.
		SeltaToException blocked = assertThrows(SeltaToException.class, () -> card.verifyPin(newPin));
		assertEquals(603, blocked.getStatus());
		assertNull(blocked.getErrorCode());
	}

	@Test
	void starcosEgkWithTwoSignaturesPerPinEntry() throws Exception {
		// starcos true with signatures 2 makes a STARCOS eGK allowing two signatures per PIN
		// entry.
		System.setProperty("ctapi.starcos", "true");
		System.setProperty("ctapi.signatures", "2");
		CtApi api = new CtApi();
		ScmChipdriveDesktopReader reader = new ScmChipdriveDesktopReader(new ApduChannel(api, 1), api, 1);
		reader.getAtr();
		SignatureCard card = SignatureCard.create(new CardConnection(reader, (byte) 1));
		// The multi-signature type is chosen from the card's data by SignatureCard.create.
		assertTrue(card instanceof MultiSignatureCard);
		assertEquals("elektronische Gesundheitskarte multi", card.getCardName());
		card.verifyPin(PIN);
		// PSO COMPUTE DIGITAL SIGNATURE with key 82, then with key 84; a third needs the PIN again
		assertTrue(verifies(card.computeSignature(digestInfo)));
		assertTrue(verifies(card.signData(digestInfo, null, true, false, null)));
		assertThrows(SeltaToException.class, () -> card.signData(digestInfo, null, true, false, null));

		RandomFromSmartCard random = new RandomFromSmartCard(null, card, null);
		// Two draws from the card's random source differ.
		assertFalse(random.nextLong() == random.nextLong());
		// draws of 31, 1, 26 and 27 bits
		assertTrue(random.nextInt(10) < 10);
		random.nextBoolean();
		// nextDouble stays below 1.
		assertTrue(random.nextDouble() < 1);
	}

	private static boolean verifies(byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		// Checks a SHA256withRSA signature over CHALLENGE with the card certificate's public key.
		verifier.initVerify(cert);
		verifier.update(CHALLENGE);
		return verifier.verify(signature);
	}
}
