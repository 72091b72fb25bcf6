import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.secauthenticator.SecAuthenticator;
import welroren.secauthenticator.SecAuthenticatorException;

/**
 * The library's example: a host program with a window creates the SecAuthenticator with the
 * properties of a file, runs one call of its API, prints the result and closes it.
 *
 * <pre>
 * java -cp target/classes examples/SecAuthenticatorExample.java PROPERTIES CALL
 * </pre>
 *
 * Calls: available (is a smart card in the card reader), init (the login wizard; prints true once
 * the user has logged in).
 */
public class SecAuthenticatorExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: SecAuthenticatorExample PROPERTIES CALL");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        JFrame frame = new JFrame("SecAuthenticator example");
        SecAuthenticator authenticator = new SecAuthenticator(frame, properties);
        try {
            switch (args[1]) {
            case "available":
                System.out.println(authenticator.isSmartCardAvailable());
                break;
            case "init":
                authenticator.initSignUnits();
                System.out.println(true);
                break;
            default:
                System.err.println("Unknown call: " + args[1]);
            }
        } catch (SecAuthenticatorException e) {
            System.out.println("Error " + e.getCode() + ": " + e.getMessage());
        } finally {
            authenticator.close();
            frame.dispose();
        }
    }
}
