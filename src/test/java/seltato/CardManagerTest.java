/*
 * Drives CardManager against the simulated CT-API, whose card presence, confirmation and PIN pad
 * behaviour the tests steer through ctapi.* system properties, then against a softhsm2 PKCS#11
 * token. One PKCS#12 key store, made once for the class, provides the card key and certificate.
 * session builds the AuthenticatorHandler the manager needs, with PIN dialogs that return a fixed
 * PIN without showing a window. Properties set in a test are cleared after each test so later
 * tests start from the defaults.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secauthenticator.LoginWizardTest.keyStore;

import java.awt.Frame;
import java.awt.Window;
import java.lang.ProcessBuilder.Redirect;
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
 * The card manager and the signature clearance on the CT-API stand-in; a wrong
 * PIN for the PKCS#11 token (softhsm2).
 */
class CardManagerTest {

	/**
	 * Data that is signed and then verified against the default certificate.
	 */
	private static final byte[] DATA = "login challenge".getBytes();

	/**
	 * Static, so the key store made in makeCardKey stays in place for every test of the class.
	 */
	@TempDir
	static Path dir;

	private static String p12;

	@BeforeAll
	static void makeCardKey() throws Exception {
		p12 = keyStore(dir, "card.p12", "CN=Card Holder", "changeit", "30");
		// The simulated card takes its key and certificate from this key store.
		System.setProperty("ctapi.p12", p12);
	}

	@AfterEach
	void clearSettings() {
		// Any test may set these properties; clearing them keeps one test's card state,
		// confirmation, PIN or trust store from reaching the next.
		for (String s : new String[] { "ctapi.card", "ctapi.confirm", "ctapi.pin", "javax.net.ssl.trustStore",
				"javax.net.ssl.trustStorePassword" }) {
			System.clearProperty(s);
		}
	}

	/**
	 * The session as the card manager sees it; its PIN dialogs return the PIN
	 * as typed.
	 */
	static AuthenticatorHandler session(Path data, String pkcs11Module, String pin) {
		// A module path is set only when given, so without one there is no PKCS#11 configuration.
		Properties settings = new Properties();
		if (null != pkcs11Module) {
			settings.setProperty("pkcs11Module", pkcs11Module);
		}
		AuthConfig config = new AuthConfig(new PropertiesSource(settings), null);
		return new AuthenticatorHandler() {
			public String getDataDirectory() {
				// With a null directory the session has no data directory, so no per-user settings
				// are kept.
				return null == data ? null : data.toString();
			}

			public AuthConfig getConfig() {
				return config;
			}

			public DialogFactory getDialogFactory() {
				return new DialogFactoryImpl() {
					@Override
					public PinDialog createPinDialog(Window parent, PinConfig pinConfig, int counter, int fails,
							String name, boolean secure, boolean twoBytes) {
						return new PinDialog((Frame) null, false, pinConfig, counter, fails, name, secure, twoBytes,
								null) {
							// An empty show keeps the dialog from opening a window or blocking the
							// test.
							@Override
							@SuppressWarnings("deprecation")
							public void show() {
							}

							@Override
							public byte[] getPin() {
								// Returns the fixed PIN given to session every time the dialog is
								// asked.
								return pin.getBytes();
							}
						};
					}
				};
			}

			public Window getParentWindow() {
				return null;
			}
		};
	}

	private static void login(CardManager manager, String reader) throws Exception {
		manager.loginWithReader(null, reader, false, true, true, false, false, null, null, null, true, null);
	}

	private static boolean verifies(CardManager manager, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		// The default certificate's public key checks a SHA256withRSA signature over DATA.
		verifier.initVerify(manager.getDefaultCertificate().getPublicKey());
		verifier.update(DATA);
		return verifier.verify(signature);
	}

	/** A content key encrypted for the card's certificate is decrypted. */
	private static void assertDecrypts(CardManager manager) throws Exception {
		// A random 32-byte key is wrapped with RSA PKCS#1 for the card certificate; decryptKey
		// must give back exactly these bytes.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, manager.getCardCertificate().getPublicKey());
		assertArrayEquals(key, manager.decryptKey(rsa.doFinal(key), false));
	}

	@Test
	void cardComesAndGoesWhileTheMonitorWatchesTheReader() throws Exception {
		// With no card in the reader the login fails with status 600 and the manager reports no
		// card.
		System.setProperty("ctapi.card", "none");
		CardManager manager = new CardManager(session(null, null, null));
		assertEquals(600, assertThrows(SeltaToException.class,
				() -> login(manager, "CT-API Port3 Towitoko Chipdrive")).getStatus());
		assertFalse(manager.hasCard());

		// Collects the inserted flag of each event so the test can wait for them in order.
		BlockingQueue<Boolean> events = new LinkedBlockingQueue<Boolean>();
		manager.addCardListener(new CardListener() {
			public void forward(CardSlot slot, SmartCard card, ChangeEvent event) {
				events.add(event.isInserted());
			}

			public void proceed() {
			}
		});
		manager.startCardMonitor();
		// Changing the simulated card state while the monitor runs must raise an insert event
		// within 10 seconds.
		System.setProperty("ctapi.card", "signature");
		assertEquals(Boolean.TRUE, events.poll(10, TimeUnit.SECONDS));
		assertTrue(manager.hasCard());
		System.setProperty("ctapi.card", "none");
		assertEquals(Boolean.FALSE, events.poll(10, TimeUnit.SECONDS));
		assertFalse(manager.hasCard());

		// a login stops the monitor, also a failing one
		assertEquals(605, assertThrows(SeltaToException.class, () -> login(manager, "CT-API Port3 Unknown Reader"))
				.getStatus());
		// A reader name whose port cannot be read also gives 605.
		assertEquals(605, assertThrows(SeltaToException.class, () -> login(manager, "CT-API PortPort3 Towitoko"))
				.getStatus());
		assertThrows(SeltaToException.class, () -> login(manager, "PCSC: Reader A"));
	}

	@Test
	void cardAndSoftwareKeySignAndTheCardDecryptsAKey() throws Exception {
		// With a user data directory the chosen reader is stored for that user.
		Path user = Files.createDirectories(dir.resolve("user"));
		CardManager manager = new CardManager(session(user, null, null));
		login(manager, "CT-API Port1 Kobil Kaan");
		assertTrue(manager.hasCard());
		// the PIN is entered on the reader's PIN pad
		assertTrue(verifies(manager, manager.sign(DATA, false)));
		assertDecrypts(manager);
		assertFalse(manager.getRandom().nextLong() == manager.getRandom().nextLong());
		// the reader is kept for the user
		assertEquals("CT-API Port1 Kobil Kaan", new CardManager(session(user, null, null)).getCardReaderName());

		// Logging in with the PKCS#12 bytes and password uses a software key: there is no smart
		// card, yet signing still works.
		manager.loginToCard(new CardTarget(Files.readAllBytes(Paths.get(p12)), null), "changeit", null, null);
		assertNull(manager.getSmartCard());
		assertTrue(verifies(manager, manager.sign(DATA, false)));
	}

	@Test
	void signatureClearanceAtTheReader() throws Exception {
		CardManager manager = new CardManager(session(null, null, null));
		login(manager, "CT-API Port1 Kobil Kaan");
		CardSlot slot = manager.getSlot(0);
		CtApi api = new CtApi();
		// A second reader object on port 2 acts as the prompt for the clearance thread.
		KobilKaanReader prompt = new KobilKaanReader(new ApduChannel(api, 2), api, 2);
		Properties settings = new Properties();
		// A checkInterval of 1 makes the repeating certificate check come round quickly in the
		// test.
		settings.setProperty("checkInterval", "1");
		AuthConfig config = new AuthConfig(new PropertiesSource(settings), null);

		// the user cancels at the reader: no clearance, the card is released
		System.setProperty("ctapi.confirm", "cancel");
		// run is called directly, so the clearance completes on the test thread before the
		// assertions.
		new SignatureClearanceThread(slot, 90, true, 0, false, null, false, prompt, config).run();
		assertNull(slot.getSignatureCertCheck());
		assertNull(slot.getCard());

		// confirmed, but the PIN entry is cancelled on the pad: no mass-signature question follows
		System.clearProperty("ctapi.confirm");
		System.setProperty("ctapi.pin", "");
		login(manager, "CT-API Port1 Kobil Kaan");
		new SignatureClearanceThread(slot, 90, true, 0, false, null, false, prompt, config).run();
		// The 90-minute clearance is shown on the reader display as 1h:30min.
		assertEquals("Freig. 1h:30min", api.getDisplay(2));
		assertNull(slot.getCard());
		System.clearProperty("ctapi.pin");

		// confirmed and PIN verified at the reader, the certificate (trusted here) is checked at once
		login(manager, "CT-API Port1 Kobil Kaan");
		// The card's own key store is the trust store, so its certificate passes the check.
		System.setProperty("javax.net.ssl.trustStore", p12);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		new SignatureClearanceThread(slot, 90, true, 0, false, manager.getDefaultCertificate().getExpiryDate(),
				false, prompt, config).run();
		SignatureCertCheckThread check = slot.getSignatureCertCheck();
		assertNotNull(check);
		// The first check has finished while its thread is still alive, waiting for the next
		// round.
		assertTrue(check.isFinished());
		assertTrue(check.isAlive());
		SignatureCard card = (SignatureCard) slot.getCard();
		// With the clearance granted the card signs.
		card.signData(DATA, null, true, false, null);

		// the next check finds no trusted authority: the sign unit is locked, the card forgets the PIN
		System.clearProperty("javax.net.ssl.trustStore");
		// Without a trust store the next check fails; join waits up to 20 seconds for the thread
		// to end.
		check.join(20000);
		assertFalse(check.isAlive());
		assertThrows(SeltaToException.class, () -> ((SignatureCard) slot.getCard()).signData(DATA, null, true, false,
				null));
		prompt.disconnect();
		// The session has no PKCS#11 module configured, so this login fails.
		assertThrows(SeltaToException.class, () -> login(manager, "PKCS#11"));
	}

	@Test
	void pkcs11TokenRefusesAWrongPin() throws Exception {
		// the softhsm2 token in target/softhsm, where SOFTHSM2_CONF (pom.xml) points
		assertEquals(0, new ProcessBuilder("stubs/pkcs11/setup-token.sh").redirectError(Redirect.INHERIT).start()
				.waitFor());
		// The token refuses the PIN 654321 with status 603.
		assertEquals(603, assertThrows(SeltaToException.class, () -> login(new CardManager(session(null,
				"/usr/lib/softhsm/libsofthsm2.so", "654321")), "PKCS#11")).getStatus());
	}
}
