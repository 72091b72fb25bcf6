/*
 * Drives the applet through a host program that is compiled at test time and opens a page served
 * by SecRouterStandIn. setUp runs a shell script to make the keys, copies the program archive into
 * the server's directory, sets the trust-store and card system properties, compiles
 * examples/AppletHost.java, loads its class and redirects System.out into a buffer. Each test
 * calls the host's main through open, works the dialogs with LoginWizardTest's finders, and uses
 * shown to read the showDocument lines the host prints. tearDown restores System.out, clears the
 * properties and closes the server.
 */
package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secauthenticator.LoginWizardTest.all;
import static welroren.secauthenticator.LoginWizardTest.click;
import static welroren.secauthenticator.LoginWizardTest.enter;
import static welroren.secauthenticator.LoginWizardTest.find;
import static welroren.secauthenticator.LoginWizardTest.label;
import static welroren.secauthenticator.LoginWizardTest.message;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import seltato.UrlHttpConnection;
import welroren.secrouter.SecRouterStandIn;

/**
 * The applet in the browser of examples/AppletHost.java, on a page of the SecRouter stand-in,
 * which serves the program archive: cancel and the eID login with the stand-in eID card.
 */
class AppletHostTest {

	/**
	 * setUp assigns these from a parallel values array by index, so their order must match that
	 * array; tearDown clears every one of them.
	 */
	private static final String[] PROPERTIES = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
			"ctapi.card", "ctapi.eid.cvca" };

	@TempDir
	static Path dir;

	private static SecRouterStandIn secRouter;

	private static String page;

	private static Class<?> host;

	/**
	 * Saved before setUp redirects standard output, so that tearDown can put it back.
	 */
	private static PrintStream console = System.out;

	/** what the host prints */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeAll
	static void setUp() throws Exception {
		Path files = dir.resolve("secrouter");
		// The script must exit with 0; it writes secrouter.p12 and truststore.p12, which the next
		// lines read, into the directory.
		assertEquals(0, new ProcessBuilder("sh", "stubs/secrouter/make-keys.sh", files.toString()).inheritIO().start()
				.waitFor());
		Files.copy(Paths.get("target/classes/SecAuthenticator.jar"), files.resolve("SecAuthenticator.jar"));
		secRouter = new SecRouterStandIn(0, files.resolve("secrouter.p12").toFile(), "changeit".toCharArray(),
				files.toFile());
		// The port in the page URL comes from getPort, not from the 0 passed to the constructor.
		page = "https://127.0.0.1:" + secRouter.getPort() + "/";
		Path cvca = Files.write(dir.resolve("cvca.cvcert"), secRouter.getCvcaCertificate());
		// The values are, in order, the trust store, its password, the card kind and the CVCA
		// certificate written just above, matching the PROPERTIES entries.
		String[] values = { files.resolve("truststore.p12").toString(), "changeit", "eid", cvca.toString() };
		for (int i = 0; i < values.length; i++) {
			System.setProperty(PROPERTIES[i], values[i]);
		}
		// open passes this data directory to the host, so the wizard finds this reader already
		// remembered.
		Files.write(Files.createDirectories(dir.resolve("data")).resolve("preferredCardReader"),
				"CT-API Port1 Towitoko Chipdrive".getBytes());

		// Compiles the host against target/classes into the temp directory; -Xlint:-removal
		// silences warnings for APIs marked for removal, and a nonzero result fails the setup.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-Xlint:-removal", "-d",
				dir.toString(), "-cp", "target/classes", "examples/AppletHost.java"));
		// The test's class loader is the parent, so the host resolves the authenticator classes
		// through the same loader as the test, and the Swing windows it opens live in the same JVM
		// where LoginWizardTest's finders search.
		host = new URLClassLoader(new URL[] { dir.toUri().toURL() }, AppletHostTest.class.getClassLoader())
				.loadClass("AppletHost");
		// Autoflush makes each println of the host land in out at once, where shown polls for it.
		System.setOut(new PrintStream(out, true));
	}

	@AfterAll
	static void tearDown() throws Exception {
		System.setOut(console);
		for (String p : PROPERTIES) {
			System.clearProperty(p);
		}
		secRouter.close();
	}

	/**
	 * Runs the host with the page and the parameters.
	 */
	private static void open(String... parameters) throws Exception {
		// The first three arguments are always the page, the trusted certificate and the data
		// directory; the caller's parameters come after them, so in the cancel test
		// trustedCert=none.der follows the default entry.
		String[] args = new String[parameters.length + 3];
		args[0] = page;
		args[1] = "trustedCert=secrouter.der";
		args[2] = "dataDirectory=" + dir.resolve("data");
		System.arraycopy(parameters, 0, args, 3, parameters.length);
		// The array is cast to Object so that it is passed as main's single String[] argument
		// instead of being spread as varargs.
		host.getMethod("main", String[].class).invoke(null, (Object) args);
	}

	/**
	 * @return the URL and target of the page the applet shows next
	 */
	private static Matcher shown() throws Exception {
		// Polls the captured output every 100 ms for up to 300 rounds, about 30 seconds. On a
		// match out is cleared so that the next call waits for a new line; the matcher keeps its
		// groups because they come from the string it was reset to.
		Matcher m = Pattern.compile("showDocument (\\S+) (\\S+)").matcher("");
		for (int i = 0; i < 300; i++) {
			if (m.reset(out.toString()).find()) {
				out.reset();
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No page shown");
	}

	/**
	 * Closes the host's frame: the applet is stopped.
	 */
	private static void close() throws Exception {
		// The host frame's title ends with the page URL, which picks it out among the open
		// windows.
		JFrame frame = find(JFrame.class, f -> f.getTitle().endsWith(page));
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// invokeAndWait returns only after the closing event has been handled, so the frame must
		// already be disposed at this point.
		assertFalse(frame.isDisplayable());
	}

	@Test
	void cancelAfterAFailedSecRouterCallShowsTheCancelPage() throws Exception {
		// stopped before it has built an authenticator
		new SecAuthenticatorApplet().stop();
		// Cleared so that shown only sees lines printed by this test.
		out.reset();
		// SecRouter's certificate is not the trusted one
		open("trustedCert=none.der", "cancelURL=abbruch.html", "CancelURLTarget=_top");
		// Each message call waits for the next message dialog, returns its text and closes it, so
		// the assertions below follow the order in which the dialogs appear.
		click("[91000029]");
		assertEquals("[93070026]", message());
		assertTrue(message().startsWith("[93150004]"));
		assertTrue(message().startsWith("[93150005]"));
		label("[93150007][93150006][93150008][93150006].");
		click("[91000000]");
		Matcher m = shown();
		// The relative cancelURL comes back resolved against the page URL, and the target comes
		// from CancelURLTarget.
		assertEquals(page + "abbruch.html", m.group(1));
		assertEquals("_top", m.group(2));
		// the applet reports the cancel in a dialog
		assertTrue(message().endsWith("[94000100]"));
		close();
	}

	@Test
	void eidLoginWithTheStandInCard() throws Exception {
		out.reset();
		open();
		click("[91000029]");
		assertEquals("[93070026]", message());
		// the permission page: name and organisation from SecRouter's description, validity from its certificate
		label("SecRouter stand-in on 127.0.0.1");
		DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		label(LocalDate.now().format(day) + "[93150008]" + LocalDate.now().plusYears(1).format(day) + ".");
		find(JDialog.class, d -> d.getTitle().contains("[93150010]"));
		click("[93150001]");
		// the rights page: the data groups the certificate's CHAT allows (rights 8, 11, 12 and 15)
		label("SecRouter[93160001]");
		JDialog rights = find(JDialog.class, d -> d.getTitle().contains("[93160029]"));
		List<String> boxes = new ArrayList<String>();
		for (JCheckBox box : all(JCheckBox.class, rights, new ArrayList<JCheckBox>())) {
			boxes.add(box.getText());
		}
		assertEquals(List.of("[93160011]", "[93160014]", "[93160015]", "[93160018]"), boxes);
		label("[90000302] 3,");
		// A wrong PIN comes first, so the failure message and the changed label have to appear
		// before the right PIN is entered.
		enter("111111");
		assertTrue(message().startsWith("[93000001]PACE failed"));
		label("[90000301] 2 3,");
		enter("123456");
		Matcher m = shown();
		// Only the prefix is checked; if it fails, the full URL is the assertion message.
		assertTrue(m.group(1).startsWith(page + "~~~epaSessionCookie~~~/"), m.group(1));
		assertEquals("_self", m.group(2));
		// the browser follows it: SecRouter logs in the user read from the card
		UrlHttpConnection login = new UrlHttpConnection(m.group(1), 60, null, null);
		login.readResponse();
		assertEquals("ERIKA MUSTERMANN", secRouter.getUser(login.getCookie("secrouter-session")));
		close();
	}
}
