/*
 * Tests the login wizard of SecAuthenticator.initSignUnits: start runs it on a thread of its own
 * while the test thread works its Swing components. authenticator builds a JApplet whose stub and
 * applet context are dynamic proxies. Parameters come from a Properties, every showDocument call
 * is recorded in shown, and the other stub methods return base, the URL of a local HTTP server
 * that serves the program archive. The static finders (find, all, click, enter, message, label)
 * poll the visible windows, and AppletHostTest uses them too. Tests end by waiting on the wizard's
 * FutureTask and checking the engine's certificates or its PIN state.
 */
package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import seltato.ImagePanel;
import seltato.MessageDialog;
import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.vpcd.VpcdCardLauncher;

/**
 * The login wizard of initSignUnits, driven through its components, in an applet whose browser
 * records the pages shown; the card is the CT-API stand-in's signature card, also in the PC/SC
 * reader (pcscd with vpcd), and the softhsm2 token is the PKCS#11 reader.
 */
public class LoginWizardTest {

	@TempDir
	static Path dir;

	private static HttpServer server;

	/**
	 * Root URL of the archive server, which the applet stub returns as document and code base, so
	 * relative page parameters resolve against it.
	 */
	private static URL base;

	/** The pages the browser was asked to show: "URL target". */
	private static final List<String> shown = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void setUp() throws Exception {
		// a card certificate that expires in 10 days
		System.setProperty("ctapi.p12", keyStore(dir, "card.p12", "CN=Card Holder", "changeit", "10"));
		server = archiveServer();
		// The port is read back from the started server, so the URL points at whatever port it was
		// bound to.
		base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
	}

	/**
	 * @param options further keytool options, e.g. an extension
	 * @return the path of a new PKCS#12 file in the directory with an RSA key (alias key) and its certificate,
	 *         valid for the days given
	 */
	public static String keyStore(Path dir, String name, String subject, String password, String days,
			String... options) throws Exception {
		String file = dir.resolve(name).toString();
		// keytool is taken from the running JDK's java.home, so it need not be on the PATH; it
		// makes a 2048-bit RSA key pair under alias key in a PKCS12 store.
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin",
				"keytool").toString(), "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "key", "-dname",
				subject, "-validity", days, "-storetype", "PKCS12", "-keystore", file, "-storepass", password));
		// Extra options go after the fixed ones on the keytool command line.
		command.addAll(List.of(options));
		// A nonzero exit of keytool fails the calling setup or test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}

	/**
	 * @return a server on 127.0.0.1, started, that answers every request with the program archive
	 */
	static HttpServer archiveServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request, whatever its path, reads the archive from disk again and sends it with
		// its length declared up front; close ends the exchange.
		server.createContext("/", x -> {
			byte[] jar = Files.readAllBytes(Paths.get("target/classes/SecAuthenticator.jar"));
			x.sendResponseHeaders(200, jar.length);
			x.getResponseBody().write(jar);
			x.close();
		});
		server.start();
		return server;
	}

	/**
	 * The proxy implements only the given interface and is defined in that interface's class
	 * loader; every call on it goes to h.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
	}

	/**
	 * @return the authenticator of an applet with the parameters
	 */
	private static SecAuthenticator authenticator(String... parameters) throws Exception {
		Properties p = new Properties();
		// The parameters must come in key, value pairs; each pair becomes one applet parameter.
		for (int i = 0; i < parameters.length; i += 2) {
			p.setProperty(parameters[i], parameters[i + 1]);
		}
		// Only showDocument calls are recorded, as URL and target joined by a space; shown.add's
		// result becomes the return value, which the void showDocument ignores.
		AppletContext browser = proxy(AppletContext.class, (o, m, a) -> "showDocument".equals(m.getName())
				&& shown.add(a[0] + " " + a[1]));
		JApplet applet = new JApplet();
		// isActive answers true so that the applet counts as running; the default branch gives
		// base for getDocumentBase and getCodeBase, so, for example, helpPage hilfe.html turns
		// into base plus hilfe.html.
		applet.setStub(proxy(AppletStub.class, (o, m, a) -> switch (m.getName()) {
		case "getParameter" -> p.getProperty((String) a[0]);
		case "getAppletContext" -> browser;
		case "isActive" -> true;
		default -> base;
		}));
		return new SecAuthenticator(applet);
	}

	/**
	 * @return initSignUnits, running on a thread of its own
	 */
	private static FutureTask<Void> start(SecAuthenticator a) {
		// initSignUnits blocks until the wizard is finished, so it runs off the event thread while
		// the test drives Swing; its exceptions reach the test through get as an
		// ExecutionException.
		FutureTask<Void> wizard = new FutureTask<Void>(() -> {
			a.initSignUnits();
			return null;
		});
		new Thread(wizard).start();
		return wizard;
	}

	/**
	 * A depth-first walk that adds each showing component of the type, nested ones included, in
	 * tree order; the list is passed in and returned so that one list can gather the results from
	 * several windows.
	 */
	static <T extends Component> List<T> all(Class<T> type, Container c, List<T> found) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && k.isShowing()) {
				found.add(type.cast(k));
			}
			if (k instanceof Container) {
				all(type, (Container) k, found);
			}
		}
		return found;
	}

	/**
	 * @return the first showing component of the type that matches, waited for
	 */
	static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = new ArrayList<T>();
		// Up to 100 tries 100 ms apart, about 10 seconds. The search runs on the event thread so
		// the component tree cannot change during it. The list needs no clearing between tries,
		// because removeIf leaves it empty whenever the loop goes on.
		for (int i = 0; i < 100; i++) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Windows are tested themselves as well as searched, so find can return a
					// JDialog or a JFrame.
					if (type.isInstance(w) && w.isShowing()) {
						found.add(type.cast(w));
					}
					all(type, w, found);
				}
				found.removeIf(test.negate());
			});
			if (!found.isEmpty()) {
				return found.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + type.getSimpleName() + " to be seen");
	}

	static void click(String text) throws Exception {
		// Only enabled buttons with exactly this text match, so click also waits until the button
		// can be pressed.
		AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
		// invokeLater rather than invokeAndWait, because a click may open a modal dialog that
		// would hold up the test thread until it closed.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Clicks a sidebar item.
	 */
	private static void release(Predicate<ImagePanel> item) throws Exception {
		ImagePanel p = find(ImagePanel.class, item);
		// Only a MOUSE_RELEASED event is sent, at point (1, 1) with a click count of 1 and no
		// modifiers; the sidebar items are expected to react to the release.
		SwingUtilities.invokeLater(() -> p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1,
				false)));
	}

	/**
	 * @return the text of the message dialog shown, which is then closed
	 */
	static String message() throws Exception {
		// Any showing MessageDialog will do. Its text is that of its first JTextArea, and
		// disposing it on the event thread lets the wizard continue.
		MessageDialog d = find(MessageDialog.class, w -> true);
		String text = all(JTextArea.class, d.getContentPane(), new ArrayList<JTextArea>()).get(0).getText();
		SwingUtilities.invokeAndWait(d::dispose);
		return text;
	}

	static JLabel label(String part) throws Exception {
		// Labels without text are skipped, and the match is on a substring, so a part of a longer
		// label is enough.
		return find(JLabel.class, l -> null != l.getText() && l.getText().contains(part));
	}

	/**
	 * @return the boxes of reader type, name and port
	 */
	private static List<JComboBox> readerBoxes() throws Exception {
		// The parent of the first showing combo box is taken as the panel that holds all of them;
		// the order is their component order there.
		return all(JComboBox.class, find(JComboBox.class, b -> true).getParent(), new ArrayList<JComboBox>());
	}

	/**
	 * Goes back from the page "Info" to the card, whose certificate is checked again.
	 */
	private static void back() throws Exception {
		click("[91000037]");
		assertEquals("[93070023] 9 [93070024]", message());
	}

	static void enter(String text) throws Exception {
		JPasswordField field = find(JPasswordField.class, f -> true);
		SwingUtilities.invokeLater(() -> {
			// The text is set and the action fired on the event thread, as if the user had pressed
			// Enter in the field.
			field.setText(text);
			field.postActionEvent();
		});
	}

	/**
	 * The card or token signs, and decrypts what is encrypted for it.
	 */
	private static void assertSignsAndDecrypts(SecAuthenticator a) throws Exception {
		byte[] data = "login challenge".getBytes();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		// The public key of the engine's first card certificate has to verify the signature the
		// engine makes over the data.
		verifier.initVerify(a.getEngine().getCardCertificates()[0].getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(a.getEngine().signData(data, false)));
		// Data encrypted for the inserted card has to come back unchanged from decrypt.
		assertArrayEquals(data, a.decrypt(a.encryptForInsertedSmartCard(data), true));
	}

	@Test
	void cardLoginWithThePreferredReaderPin() throws Exception {
		// Each test uses a data directory of its own, so a remembered reader or key does not carry
		// over to other tests.
		Path data = Files.createDirectories(dir.resolve("j3"));
		Files.write(data.resolve("preferredCardReader"), "CT-API Port2 Towitoko Chipdrive".getBytes());
		SecAuthenticator a = authenticator("dataDirectory", data.toString(), "readerSelection", "true", "helpPage",
				"hilfe.html", "logoLink", "logo.html");
		shown.clear();
		FutureTask<Void> wizard = start(a);
		List<String> reader = new ArrayList<String>();
		for (JComboBox<?> box : readerBoxes()) {
			reader.add((String) box.getSelectedItem());
		}
		// The three boxes take their selection from the preferredCardReader file written above:
		// type, name and port.
		assertEquals(List.of("CT-API", "Towitoko Chipdrive", "Port2"), reader);
		click("[91000010]");
		// The button click asks for the help page and this release asks for the logo page, in that
		// order, as the shown list below checks.
		release(p -> p.getLocation().equals(new Point(15, 0)));
		// An empty invokeAndWait returns once the events queued by click and release have run, so
		// shown is complete by then.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of(base + "hilfe.html help", base + "logo.html _blank"), shown);

		click("[91000029]");
		assertEquals("[93070023] 9 [93070024]", message());
		assertEquals("[93100017]", message());
		label("CN=Card Holder");
		label("[90000302] 3,");
		// After the card was read, the file still names the same reader.
		assertEquals("CT-API Port2 Towitoko Chipdrive", Files.readString(data.resolve("preferredCardReader")));

		click("[91000027]");
		// The text area has to show the certificate of the card that was read.
		assertTrue(find(JTextArea.class, t -> true).getText().contains("subject = CN=Card Holder"));
		back();
		release(p -> p.getLocation().equals(new Point(0, 394)));
		label("[10140001]");
		back();

		enter("111111");
		label("[90000301] 3 2,");
		// A wrong PIN leaves initSignUnits running, waiting for the next try.
		assertFalse(wizard.isDone());
		enter("123456");
		// The right PIN lets initSignUnits return; get fails if that takes longer than 10 seconds.
		wizard.get(10, TimeUnit.SECONDS);
		assertFalse(a.getEngine().needsPin());
		a.close();
	}

	@Test
	void softwareKeyIsImportedAndOfferedAgain() throws Exception {
		File key = new File(keyStore(dir, "soft.p12", "CN=Soft Key", "secret", "90"));
		String data = dir.resolve("j4").toString();
		// Both runs share one data directory: the first run imports the key file through the
		// chooser, and the second finds the key already remembered.
		for (int run = 0; run < 2; run++) {
			SecAuthenticator a = authenticator("dataDirectory", data);
			FutureTask<Void> wizard = start(a);
			click("[91000057]");
			if (0 == run) {
				click("[92000805]");
				JFileChooser chooser = find(JFileChooser.class, c -> true);
				// The chooser is worked on the event thread, and approveSelection accepts the
				// chosen file as if the user had confirmed it.
				SwingUtilities.invokeLater(() -> {
					chooser.setSelectedFile(key);
					chooser.approveSelection();
				});
			}
			// the remembered key needs only the password
			enter("secret");
			click("[91000032]");
			wizard.get(10, TimeUnit.SECONDS);
			assertEquals("CN=Soft Key", a.getEngine().getCardCertificates()[0].getSubject().getName());
			a.close();
		}
	}

	@Test
	void cancelAndReaderFailureShowTheirPages() throws Exception {
		Path data = Files.createDirectories(dir.resolve("j14"));
		SecAuthenticator a = authenticator("dataDirectory", data.toString(), "readerSelection", "true");
		a.setCancelUrl("abbruch.html", "_top");
		a.setErrorUrl("fehler.html", "_self");
		shown.clear();
		FutureTask<Void> wizard = start(a);
		click("[91000000]");
		// A cancel makes initSignUnits throw; the cause carries code -10, and the cancel URL is
		// shown with its target.
		ExecutionException e = assertThrows(ExecutionException.class, () -> wizard.get(10, TimeUnit.SECONDS));
		assertEquals(-10, ((SecAuthenticatorException) e.getCause()).getCode());
		assertEquals(List.of(base + "abbruch.html _top"), shown);

		// the card is read, but the reader cannot be remembered
		Files.createDirectory(data.resolve("preferredCardReader"));
		// The same authenticator is started again after the cancel; the directory now named
		// preferredCardReader keeps the reader from being written as a file.
		FutureTask<Void> failing = start(a);
		List<JComboBox> boxes = readerBoxes();
		SwingUtilities.invokeAndWait(() -> {
			boxes.get(0).setSelectedIndex(0);
			boxes.get(1).setSelectedItem("Towitoko Chipdrive");
		});
		click("[91000029]");
		assertTrue(message().startsWith("[93070017]"));
		// This wizard run returns normally; the failure shows only as the message and as the error
		// page added to shown after the cancel page.
		failing.get(10, TimeUnit.SECONDS);
		assertEquals(List.of(base + "abbruch.html _top", base + "fehler.html _self"), shown);
		a.close();
	}

	@Test
	void pcscReaderAndPkcs11TokenAreChosen() throws Exception {
		for (String host : new String[] { "stubs/pcsc/start-pcscd.sh", "stubs/pkcs11/setup-token.sh" }) {
			// Both scripts must exit with 0; their error output is passed through to help diagnose
			// a failure.
			assertEquals(0, new ProcessBuilder(host).redirectError(Redirect.INHERIT).start().waitFor());
		}
		SecAuthenticator a = authenticator("dataDirectory", Files.createDirectories(dir.resolve("j3b")).toString(),
				"readerSelection", "true", "pkcs11Module", "/usr/lib/softhsm/libsofthsm2.so");
		VpcdCardLauncher card = new VpcdCardLauncher(CtApi.card(), VpcdCardLauncher.PORT);
		card.start();
		try {
			// Waits up to 10 seconds for the PC/SC reader to report the card before the wizard
			// starts, so the reader is ready when the wizard lists it.
			assertTrue(TerminalFactory.getInstance("PC/SC", null).terminals().getTerminal("Virtual PCD 00 00")
					.waitForCardPresent(10000));
			FutureTask<Void> wizard = start(a);
			List<JComboBox> boxes = readerBoxes();
			SwingUtilities.invokeAndWait(() -> {
				boxes.get(0).setSelectedItem("PC/SC");
				boxes.get(1).setSelectedItem("Virtual PCD 00 00");
			});
			click("[91000029]");
			assertEquals("[93070023] 9 [93070024]", message());
			assertEquals("[93100017]", message());
			enter("123456");
			wizard.get(10, TimeUnit.SECONDS);
			assertFalse(a.getEngine().needsPin());
			// After the PC/SC login the card itself has to sign and decrypt.
			assertSignsAndDecrypts(a);

			// the card held is shown in the preselected PC/SC reader; the token's PIN is asked in the PIN
			// dialog (one session, so that no monitor of a closed session probes the PC/SC reader)
			wizard = start(a);
			assertEquals("[93070023] 9 [93070024]", message());
			List<JComboBox> preselected = readerBoxes();
			assertEquals("Virtual PCD 00 00", preselected.get(1).getSelectedItem());
			// The type box is switched to PKCS#11 after the PC/SC reader was preselected, so this
			// second login uses the token.
			SwingUtilities.invokeAndWait(() -> preselected.get(0).setSelectedItem("PKCS#11"));
			click("[91000029]");
			enter("123456");
			click("[91000032]");
			wizard.get(10, TimeUnit.SECONDS);
			// The certificate now comes from the token, not from the card.
			assertEquals("CN=Token Holder", a.getEngine().getCardCertificates()[0].getSubject().getName());
			assertSignsAndDecrypts(a);
		} finally {
			// The authenticator is closed and the card emulation stopped even when an assertion
			// fails.
			a.close();
			card.stop();
		}
	}
}
