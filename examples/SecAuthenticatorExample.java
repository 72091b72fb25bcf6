import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.secauthenticator.SecAuthenticator;
import welroren.secauthenticator.SecAuthenticatorException;

/**
 * The library's example: a host program with a window creates the SecAuthenticator with the
 * properties of a file, runs one call of its API, prints the result and closes it.
 *
 * <pre>
 * java -cp target/classes examples/SecAuthenticatorExample.java PROPERTIES CALL [ARGUMENTS]
 * </pre>
 *
 * Calls: available (is a smart card in the card reader); init (the login wizard; prints true once
 * the user has logged in); login and ltpa (log in at SecRouter with the card, print its session
 * cookie or the LTPA token of the redirect target); encrypt TEXT FILE (encrypt the text for the
 * card into the file, print it as Base64); decrypt FILE (decrypt the file with the card, print the
 * text); ldap PIN (verify the PIN, look the card id up on the LDAP servers and cache the user's
 * short name, print the card id); registry PIN (the same with the cache only); shortname CARDID
 * (print the cached short name); changepin OLD NEW.
 * The calls that need the card run the login wizard first.
 */
public class SecAuthenticatorExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: SecAuthenticatorExample PROPERTIES CALL [ARGUMENTS]");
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
            case "login":
                authenticator.initSignUnits();
                System.out.println(authenticator.logInToSecRouter(false));
                break;
            case "ltpa":
                authenticator.initSignUnits();
                System.out.println(authenticator.loginAtSecRouter(false));
                break;
            case "encrypt":
                authenticator.initSignUnits();
                byte[] cipher = authenticator.encryptForInsertedSmartCard(args[2].getBytes(StandardCharsets.UTF_8));
                Files.write(Paths.get(args[3]), cipher);
                System.out.println(Base64.getEncoder().encodeToString(cipher));
                break;
            case "decrypt":
                authenticator.initSignUnits();
                byte[] data = authenticator.decrypt(Files.readAllBytes(Paths.get(args[2])), true);
                System.out.println(new String(data, StandardCharsets.UTF_8));
                break;
            case "ldap":
                System.out.println(authenticator.verifyPinLookupCardAtLdapServerGetCardId(args[2]));
                break;
            case "registry":
                System.out.println(authenticator.verifyPinLookupCardInLocalRegistryGetCardId(args[2]));
                break;
            case "shortname":
                System.out.println(authenticator.lookupUsersShortNameInLocalRegistry(args[2]));
                break;
            case "changepin":
                authenticator.changeAuthPin(args[2], args[3]);
                System.out.println("PIN changed");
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
