package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.smartcard.ctapi.CtApi;

/**
 * The card manager and the signature clearance on the CT-API stand-in.
 */
class CardManagerTest {

	private static final byte[] DATA = "login challenge".getBytes();

	@TempDir
	static Path dir;

	private static String p12;

	@BeforeAll
	static void makeCardKey() throws Exception {
		p12 = dir.resolve("card.p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "card", "-dname", "CN=Card Holder",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit").inheritIO()
				.start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("ctapi.p12", p12);
	}

	@AfterEach
	void clearSettings() {
		for (String s : new String[] { "ctapi.card", "ctapi.confirm", "javax.net.ssl.trustStore",
				"javax.net.ssl.trustStorePassword" }) {
			System.clearProperty(s);
		}
	}

	private static void login(CardManager manager, String reader) throws Exception {
		manager.loginWithReader(null, reader, false, true, true, false, false, null, null, null, true, null);
	}

	private static boolean verifies(CardManager manager, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(manager.getDefaultCertificate().getPublicKey());
		verifier.update(DATA);
		return verifier.verify(signature);
	}

	@Test
	void cardComesAndGoesWhileTheMonitorWatchesTheReader() throws Exception {
		System.setProperty("ctapi.card", "none");
		CardManager manager = new CardManager(() -> null);
		assertEquals(600, assertThrows(SeltaToException.class,
				() -> login(manager, "CT-API Port3 Towitoko Chipdrive")).getStatus());
		assertFalse(manager.hasCard());

		BlockingQueue<Boolean> events = new LinkedBlockingQueue<Boolean>();
		manager.addCardListener(new CardListener() {
			public void forward(CardSlot slot, SmartCard card, ChangeEvent event) {
				events.add(event.isInserted());
			}

			public void proceed() {
			}
		});
		manager.startCardMonitor();
		System.setProperty("ctapi.card", "signature");
		assertEquals(Boolean.TRUE, events.poll(10, TimeUnit.SECONDS));
		assertTrue(manager.hasCard());
		System.setProperty("ctapi.card", "none");
		assertEquals(Boolean.FALSE, events.poll(10, TimeUnit.SECONDS));
		assertFalse(manager.hasCard());

		// a login stops the monitor, also a failing one
		assertEquals(605, assertThrows(SeltaToException.class, () -> login(manager, "CT-API Port3 Unknown Reader"))
				.getStatus());
		assertEquals(605, assertThrows(SeltaToException.class, () -> login(manager, "CT-API PortPort3 Towitoko"))
				.getStatus());
		assertThrows(SeltaToException.class, () -> login(manager, "PCSC :Reader A"));
	}

	@Test
	void cardAndSoftwareKeySignAndTheCardDecryptsAKey() throws Exception {
		Path user = Files.createDirectories(dir.resolve("user"));
		CardManager manager = new CardManager(() -> user.toString());
		login(manager, "CT-API Port1 Kobil Kaan");
		assertTrue(manager.hasCard());
		// the PIN is entered on the reader's PIN pad
		assertTrue(verifies(manager, manager.sign(DATA, false)));
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, manager.getCardCertificate().getPublicKey());
		assertArrayEquals(key, manager.decryptKey(rsa.doFinal(key), false));
		assertFalse(manager.getRandom().nextLong() == manager.getRandom().nextLong());
		// the reader is kept for the user
		assertEquals("CT-API Port1 Kobil Kaan", new CardManager(() -> user.toString()).getCardReaderName());

		manager.loginToCard(new CardTarget(Files.readAllBytes(Paths.get(p12)), null), "changeit", null, null);
		assertNull(manager.getSmartCard());
		assertTrue(verifies(manager, manager.sign(DATA, false)));
	}

	@Test
	void signatureClearanceAtTheReader() throws Exception {
		CardManager manager = new CardManager(() -> null);
		login(manager, "CT-API Port1 Kobil Kaan");
		CardSlot slot = manager.getSlot(0);
		CtApi api = new CtApi();
		KobilKaanReader prompt = new KobilKaanReader(new ApduChannel(api, 2), api, 2);
		Properties settings = new Properties();
		settings.setProperty("checkInterval", "1");
		AuthConfig config = new AuthConfig(new PropertiesSource(settings), null);

		// the user cancels at the reader: no clearance, the card is released
		System.setProperty("ctapi.confirm", "cancel");
		new SignatureClearanceThread(slot, 90, true, 0, false, null, false, prompt, config).run();
		assertNull(slot.getSignatureCertCheck());
		assertNull(slot.getCard());

		// confirmed and PIN verified at the reader, the certificate (trusted here) is checked at once
		System.clearProperty("ctapi.confirm");
		login(manager, "CT-API Port1 Kobil Kaan");
		System.setProperty("javax.net.ssl.trustStore", p12);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		new SignatureClearanceThread(slot, 90, true, 0, false, manager.getDefaultCertificate().getExpiryDate(),
				false, prompt, config).run();
		SignatureCertCheckThread check = slot.getSignatureCertCheck();
		assertNotNull(check);
		assertTrue(check.isFinished());
		assertTrue(check.isAlive());
		SignatureCard card = (SignatureCard) slot.getCard();
		card.signData(DATA, null, true, false, null);

		// the next check finds no trusted authority: the sign unit is locked, the card forgets the PIN
		System.clearProperty("javax.net.ssl.trustStore");
		check.join(20000);
		assertFalse(check.isAlive());
		assertThrows(SeltaToException.class, () -> ((SignatureCard) slot.getCard()).signData(DATA, null, true, false,
				null));
		prompt.disconnect();
		assertThrows(SeltaToException.class, () -> login(manager, "PKCS#11"));
	}
}
