package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import seltato.Logger;

/**
 * The authenticator as a host program creates and closes it, on the CT-API stand-in.
 */
class SecAuthenticatorTest {

	@TempDir
	static Path dir;

	private static String home;

	private static JFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		String p12 = dir.resolve("card.p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "card", "-dname", "CN=Card Holder",
				"-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("ctapi.p12", p12);
		// the data directory of the constructors without properties lies in the home directory
		home = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		frame = new JFrame();
		frame.pack();
	}

	@AfterAll
	static void tearDown() {
		System.setProperty("user.home", home);
		System.clearProperty("ctapi.card");
		frame.dispose();
	}

	private static Properties settings(String... keysAndValues) {
		Properties p = new Properties();
		p.setProperty("port", "443");
		p.setProperty("dataDirectory", dir.resolve("data").toString());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	private static int code(Executable call) {
		return assertThrows(SecAuthenticatorException.class, call).getCode();
	}

	@Test
	void constructorsNeedAWindowAndCloseDisposesOnlyTheirOwnFrame() throws Throwable {
		for (Executable c : new Executable[] { () -> new SecAuthenticator((Window) null),
				() -> new SecAuthenticator(null, settings()), () -> new SecAuthenticator(null, settings(), null) }) {
			assertEquals("[93070029] Window", assertThrows(NullPointerException.class, c).getMessage());
		}
		new SecAuthenticator(frame, settings(), dir.toString()).close();
		new SecAuthenticator(frame, settings()).close();
		new SecAuthenticator(frame).close();
		assertTrue(frame.isDisplayable());

		// the applet's program archive comes from its code base
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] jar = Files.readAllBytes(Paths.get("target/classes/SecAuthenticator.jar"));
			x.sendResponseHeaders(200, jar.length);
			x.getResponseBody().write(jar);
			x.close();
		});
		server.start();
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
		for (int i = 0; i < 100 && null == dialog; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		Window ownFrame = dialog.getOwner();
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
		Path file = logs.resolve(String.format("auth%02d.log", LocalDate.now().getDayOfMonth()));
		String text = "";
		// the writer thread empties its queue after close
		for (int i = 0; i < 100 && !text.contains("into the file"); i++) {
			Thread.sleep(100);
			text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		}
		assertTrue(text.contains("WARNING: into the file"), text);
	}
}
