/*
 * Exercises SecAuthenticator the way a host program uses it, with a JFrame owner and Properties
 * settings. The counterparts are a local SecRouterStandIn reached over TLS, an in-memory LDAP
 * directory loaded from an LDIF file, and a registry file rewritten to point at that directory.
 * setUp moves user.home into the temp directory and sets the key store, trust store and registry
 * properties the tests depend on; tearDown restores or clears them. wizard runs a call on a worker
 * thread while playing the user, and code turns a failing call into its SecAuthenticatorException
 * code.
 */
package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secauthenticator.LoginWizardTest.archiveServer;
import static welroren.secauthenticator.LoginWizardTest.keyStore;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import seltato.CipherEncryptor;
import seltato.Logger;
import seltato.MessageDialog;
import welroren.secrouter.SecRouterStandIn;

/**
 * The authenticator as a host program creates, calls and closes it, on the CT-API, SecRouter,
 * LDAP and registry stand-ins.
 */
class SecAuthenticatorTest {

	private static final String PIN = "123456";

	/** bytes 5 to 12 of the stand-in card's number, the chip ID in stubs/ldap/directory.ldif */
	private static final String CARD_ID = "1500000001234567";

	/**
	 * setUp assigns these by index (0 the registry file, 1 and 2 the trust store), so their order
	 * matters; tearDown clears them all.
	 */
	private static final String[] PROPERTIES = { "welroren.windows.registry", "javax.net.ssl.trustStore",
			"javax.net.ssl.trustStorePassword" };

	@TempDir
	static Path dir;

	/**
	 * The real home directory, saved so that tearDown can restore user.home.
	 */
	private static String home;

	private static JFrame frame;

	private static SecRouterStandIn secRouter;

	private static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("ctapi.p12", keyStore(dir, "card.p12", "CN=Card Holder", "changeit", "90"));
		// the data directory of the constructors without properties lies in the home directory
		home = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		// pack makes the frame displayable without showing it; the first test checks that it is
		// still displayable after the authenticators that use it are closed.
		frame = new JFrame();
		frame.pack();
		// the wizard opens the card in this reader
		Files.write(Files.createDirectories(dir.resolve("data")).resolve("preferredCardReader"),
				"CT-API Port1 Towitoko Chipdrive".getBytes());

		Process keys = new ProcessBuilder("sh", "stubs/secrouter/make-keys.sh", dir.resolve("secrouter").toString())
				.inheritIO().start();
		// The script must exit with 0; it writes secrouter.p12, truststore.p12 and secrouter.der
		// into the secrouter directory.
		assertEquals(0, keys.waitFor());
		secRouter = new SecRouterStandIn(0, dir.resolve("secrouter/secrouter.p12").toFile(), "changeit".toCharArray(),
				null);
		System.setProperty(PROPERTIES[1], dir.resolve("secrouter/truststore.p12").toString());
		System.setProperty(PROPERTIES[2], "changeit");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema the in-memory server does not check the entries against a schema, so the
		// LDIF loads as it is.
		config.setSchema(null);
		// Listens on the loopback address; the real port, read later with getListenPort, goes into
		// the registry file.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
				0, null));
		ldap = new InMemoryDirectoryServer(config);
		// true clears the directory before the import, so it holds only the LDIF's entries.
		ldap.importFromLDIF(true, "stubs/ldap/directory.ldif");
		ldap.startListening();
		// the registry of the README's manual run, pointed at this server
		Path file = dir.resolve("registry.properties");
		// Reading and writing as ISO-8859-1 keeps every byte of the file unchanged; only :13389/
		// is replaced by the port the LDAP server listens on, for example :40123/.
		Files.write(file, new String(Files.readAllBytes(Paths.get("stubs/ldap/registry.properties")),
				StandardCharsets.ISO_8859_1).replace(":13389/", ":" + ldap.getListenPort() + "/").getBytes(
						StandardCharsets.ISO_8859_1));
		System.setProperty(PROPERTIES[0], file.toString());
	}

	@AfterAll
	static void tearDown() throws Exception {
		System.setProperty("user.home", home);
		// aCardInTheRememberedReaderIsAvailable sets ctapi.card, so it is cleared here.
		System.clearProperty("ctapi.card");
		for (String p : PROPERTIES) {
			System.clearProperty(p);
		}
		secRouter.close();
		ldap.shutDown(true);
		frame.dispose();
	}

	private static Properties settings(String... keysAndValues) {
		Properties p = new Properties();
		// Defaults for every test; later pairs replace them, for example atSecRouter's port
		// replaces 443.
		p.setProperty("port", "443");
		p.setProperty("dataDirectory", dir.resolve("data").toString());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	private static int code(Executable call) {
		// Fails unless the call throws a SecAuthenticatorException, and returns the code of that
		// exception.
		return assertThrows(SecAuthenticatorException.class, call).getCode();
	}

	/**
	 * Runs the call while the test does the user's part of the login wizard: it presses Login, so
	 * that the wizard opens the card in the remembered reader, types the PIN where the wizard asks
	 * for it and closes the messages it shows.
	 */
	private static <T> T wizard(String pin, Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		boolean pressed = false;
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, and stops as soon as the
		// call has finished.
		for (int i = 0; i < 300 && !task.isDone(); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof MessageDialog && w.isShowing()) {
					SwingUtilities.invokeAndWait(w::dispose);
				} else if (w instanceof JDialog && w.isShowing()) {
					JPasswordField field = find(w, JPasswordField.class, null);
					JButton login = find(w, JButton.class, 'L');
					// Only an empty field is filled, so a PIN typed in an earlier round is not
					// typed again; a dialog with a PIN field gets the PIN before any button is
					// pressed.
					if (null != field && 0 == field.getPassword().length) {
						SwingUtilities.invokeAndWait(() -> {
							field.setText(pin);
							field.postActionEvent();
						});
					} else if (!pressed && null != login) {
						SwingUtilities.invokeAndWait(login::doClick);
						pressed = true;
					}
				}
			}
		}
		try {
			// Waits one more second for the call; its own exception is thrown again instead of the
			// ExecutionException, so that code sees the SecAuthenticatorException.
			return task.get(1, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** @return the first showing component of the type (with the mnemonic), null if none */
	private static <C extends Component> C find(Container c, Class<C> type, Character mnemonic) {
		for (Component child : c.getComponents()) {
			// A non-null mnemonic casts the match to JButton, so a mnemonic may only be given
			// together with type JButton.
			if (type.isInstance(child) && child.isShowing()
					&& (null == mnemonic || ((JButton) child).getMnemonic() == mnemonic)) {
				return type.cast(child);
			}
			C found = child instanceof Container ? find((Container) child, type, mnemonic) : null;
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	private static Properties atSecRouter(String trustedCert) {
		// Settings that point the authenticator at SecRouterStandIn on the loopback address, with
		// the given certificate file as the trusted one.
		return settings("host", "127.0.0.1", "port", Integer.toString(secRouter.getPort()), "trustedCert", trustedCert);
	}

	@Test
	void constructorsNeedAWindowAndCloseDisposesOnlyTheirOwnFrame() throws Throwable {
		for (Executable c : new Executable[] { () -> new SecAuthenticator((Window) null),
				() -> new SecAuthenticator(null, settings()), () -> new SecAuthenticator(null, settings(), null) }) {
			// Each of the three window constructors rejects a null window with a
			// NullPointerException carrying this message.
			assertEquals("[93070029] Window", assertThrows(NullPointerException.class, c).getMessage());
		}
		new SecAuthenticator(frame, settings(), dir.toString()).close();
		new SecAuthenticator(frame, settings()).close();
		new SecAuthenticator(frame).close();
		// Closing authenticators that were given the frame must not dispose it.
		assertTrue(frame.isDisplayable());

		// the applet's program archive comes from its code base
		HttpServer server = archiveServer();
		final URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		JApplet applet = new JApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		try {
			new SecAuthenticator(applet).close();
		} finally {
			server.stop(0);
		}
		// A null applet fails with code -9 instead of a NullPointerException.
		assertEquals(-9, code(() -> new SecAuthenticator((JApplet) null)));

		// without a window the wizard gets a frame of its own, which close disposes
		SecAuthenticator own = new SecAuthenticator();
		final Exception[] failure = new Exception[1];
		Thread wizard = new Thread(() -> {
			try {
				own.initSignUnits();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		wizard.start();
		JDialog dialog = null;
		// Polls for up to 100 rounds, 100 ms apart, for a showing JDialog; when several show, the
		// last one in getWindows order is kept.
		for (int i = 0; i < 100 && null == dialog; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		// The dialog's owner is the frame the authenticator created for itself, which close has to
		// dispose.
		Window ownFrame = dialog.getOwner();
		// Disposing the wizard's dialog ends initSignUnits, and with no exception, as the null
		// failure check below shows.
		SwingUtilities.invokeAndWait(dialog::dispose);
		wizard.join(10000);
		assertNull(failure[0]);
		own.close();
		assertFalse(ownFrame.isDisplayable());
	}

	@Test
	void callsAfterCloseFail() throws Exception {
		SecAuthenticator a = new SecAuthenticator(frame, settings());
		a.close();
		// After close these calls fail with -13, while the wizard, PIN and card-ID calls further
		// down fail with -1.
		assertEquals(-13, code(a::isSmartCardAvailable));
		assertEquals(-13, code(() -> a.logInToSecRouter(false)));
		assertEquals(-13, code(() -> a.encryptForInsertedSmartCard(new byte[1])));
		assertEquals(-13, code(() -> a.decrypt(new byte[1], true)));
		assertEquals(-13, code(() -> a.lookupUsersShortNameInLocalRegistry("abc")));
		assertEquals(-1, code(a::initSignUnits));
		assertEquals(-1, code(() -> a.verifyPinLookupCardAtLdapServerGetCardId("123456")));
		assertEquals(-1, code(() -> a.verifyPinLookupCardInLocalRegistryGetCardId("123456")));
		assertEquals(-1, code(() -> a.changeAuthPin("123456", "654321")));
	}

	@Test
	void aCardInTheRememberedReaderIsAvailable() throws Exception {
		Path data = Files.createDirectories(dir.resolve("j9"));
		Files.write(data.resolve("preferredCardReader"), "CT-API Port1 Towitoko Chipdrive".getBytes());
		SecAuthenticator a = new SecAuthenticator(frame, settings("dataDirectory", data.toString()));
		System.setProperty("ctapi.card", "none");
		// The same authenticator answers differently once ctapi.card changes, so availability is
		// determined on each call and not when the authenticator is built.
		assertFalse(a.isSmartCardAvailable());
		System.setProperty("ctapi.card", "signature");
		assertTrue(a.isSmartCardAvailable());
		a.close();
	}

	@Test
	void messagesLandInTheDailyLogFileOfTheConfiguredDirectory() throws Exception {
		Path logs = Files.createDirectories(dir.resolve("logs"));
		SecAuthenticator a = new SecAuthenticator(frame, settings("logToFile", "true", "logDirectory",
				logs.toString(), "logFileName", "auth.log"));
		Logger.warning("into the file");
		a.close();
		// The log name gets the day of the month in two digits before its extension, for example
		// auth.log on the 7th becomes auth07.log.
		Path file = logs.resolve(String.format("auth%02d.log", LocalDate.now().getDayOfMonth()));
		String text = "";
		// the writer thread empties its queue after close
		for (int i = 0; i < 100 && !text.contains("into the file"); i++) {
			Thread.sleep(100);
			// Until the writer has created the file, its text counts as empty and the loop keeps
			// waiting.
			text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		}
		assertTrue(text.contains("WARNING: into the file"), text);
	}

	@Test
	void logsInAtSecRouterWithTheCard() throws Exception {
		SecAuthenticator a = new SecAuthenticator(frame, atSecRouter(dir.resolve("secrouter/secrouter.der").toString()));
		wizard(PIN, () -> {
			a.initSignUnits();
			return null;
		});
		// Both login calls have to give a session that SecRouterStandIn maps to the card holder.
		assertEquals("Card Holder", secRouter.getUser(a.logInToSecRouter(false)));
		assertEquals("Card Holder", secRouter.getUser(a.loginAtSecRouter(false)));
		a.close();

		// a server certificate other than the trusted one is refused
		Path other = dir.resolve("other.der");
		// The card's own certificate from ctapi.p12 serves as a certificate that is not the one
		// the server presents.
		Files.write(other, KeyStore.getInstance(new File(System.getProperty("ctapi.p12")), "changeit".toCharArray())
				.getCertificate("key").getEncoded());
		SecAuthenticator b = new SecAuthenticator(frame, atSecRouter(other.toString()));
		wizard(PIN, () -> {
			b.initSignUnits();
			return null;
		});
		SecAuthenticatorException e = assertThrows(SecAuthenticatorException.class, () -> b.logInToSecRouter(false));
		assertEquals(-11, e.getCode());
		assertTrue(e.getMessage().startsWith("SecRouter sent untrusted certificate"), e.getMessage());
		b.close();
	}

	@Test
	void dataEncryptedForTheCardIsDecryptedWithIt() throws Exception {
		SecAuthenticator a = new SecAuthenticator(frame, settings());
		wizard(PIN, () -> {
			a.initSignUnits();
			return null;
		});
		byte[] data = "for the card only".getBytes();
		assertArrayEquals(data, a.decrypt(a.encryptForInsertedSmartCard(data), true));

		// These data are encrypted for SecRouter's certificate instead of the card's, so decrypt
		// has to refuse them with -9.
		byte[] foreign = CipherEncryptor.encrypt(data,
				new byte[][] { Files.readAllBytes(dir.resolve("secrouter/secrouter.der")) }, null, 5);
		SecAuthenticatorException e = assertThrows(SecAuthenticatorException.class, () -> a.decrypt(foreign, true));
		assertEquals(-9, e.getCode());
		assertTrue(e.getMessage().startsWith("The encrypted data are not encrypted for the inserted smart card"),
				e.getMessage());
		a.close();
	}

	@Test
	void cardIdIsLookedUpOnTheLdapServerAndCachedInTheRegistry() throws Exception {
		SecAuthenticator a = new SecAuthenticator(frame, settings());
		// Before any LDAP lookup the registry knows nothing of the card (-7); a wrong PIN gives -3
		// and a two-digit PIN -4. The successful LDAP lookup stores the card, so the short name
		// and the registry lookup after it both succeed.
		assertEquals(-7, code(() -> wizard(PIN, () -> a.verifyPinLookupCardInLocalRegistryGetCardId(PIN))));
		assertEquals(-3, code(() -> wizard(PIN, () -> a.verifyPinLookupCardAtLdapServerGetCardId("654321"))));
		assertEquals(-4, code(() -> wizard(PIN, () -> a.verifyPinLookupCardAtLdapServerGetCardId("12"))));
		assertEquals(CARD_ID, wizard(PIN, () -> a.verifyPinLookupCardAtLdapServerGetCardId(PIN)));
		assertEquals("JDOE", a.lookupUsersShortNameInLocalRegistry(CARD_ID));
		assertEquals(CARD_ID, wizard(PIN, () -> a.verifyPinLookupCardInLocalRegistryGetCardId(PIN)));
		a.close();
	}

	@Test
	void changedPinReplacesTheOldOne() throws Exception {
		SecAuthenticator a = new SecAuthenticator(frame, settings());
		// A two-digit new PIN gives -4; once 654321 is set, the old PIN fails with -3, and the
		// last call sets PIN again, which the other tests type.
		assertEquals(-4, code(() -> wizard(PIN, () -> change(a, PIN, "12"))));
		wizard(PIN, () -> change(a, PIN, "654321"));
		assertEquals(-3, code(() -> wizard("654321", () -> change(a, PIN, "111111"))));
		wizard("654321", () -> change(a, "654321", PIN));
		a.close();
	}

	/**
	 * Wraps the void changeAuthPin as a Callable result, so that it can run inside wizard.
	 */
	private static Void change(SecAuthenticator a, String pin, String newPin) throws Exception {
		a.changeAuthPin(pin, newPin);
		return null;
	}
}
