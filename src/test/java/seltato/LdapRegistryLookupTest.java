/*
 * Tests LdapRegistryLookup against UnboundID's in-memory directory, which serves
 * stubs/ldap/directory.ldif on an LDAP and an LDAPS port of 127.0.0.1. For each lookup, registry
 * writes a properties file naming the LDAP servers and attribute names, points
 * welroren.windows.registry at it, and builds a WinTools. The LDAPS key store from keyStore is
 * also the client's trust store through system properties, and all three properties are restored
 * after the class finishes. The tests cover failover from a dead server, the error codes -5, -6
 * and -7, and the write-and-read of an LDAP extended response.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static welroren.secauthenticator.LoginWizardTest.keyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import welroren.secauthenticator.SecAuthenticatorException;
import welroren.windows.WinTools;

/** The card-id look-up through the registry stand-in and UnboundID's in-memory LDAP server. */
class LdapRegistryLookupTest {

    /**
     * Card chip id that the failover test expects to resolve to JDOE.
     */
    private static final String CHIP_ID = "1500000001234567";
    private static final String WINLOGON = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon\\";
    /**
     * Index 0 is written by registry and the other two by startServer; saved holds their earlier
     * values in the same order.
     */
    private static final String[] PROPERTIES = {
        "welroren.windows.registry", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };
    private static final String[] saved = new String[3];
    /**
     * No proxy: a null host and port 0.
     */
    private static final ConnectionConfig DIRECT = new ConnectionConfig() {
        public String getProxyHost() { return null; }
        public int getProxyPort() { return 0; }
    };

    @TempDir
    static Path dir;
    private static InMemoryDirectoryServer server;

    /** An LDAP and an LDAPS listener on 127.0.0.1 with stubs/ldap/directory.ldif; the client trusts the keytool key. */
    @BeforeAll
    static void startServer() throws Exception {
        // The same PKCS12 file is the LDAPS server key below and the client trust store set just
        // after.
        Path keys = Path.of(keyStore(dir, "ldap.p12", "CN=127.0.0.1", "secret", "2", "-ext", "san=ip:127.0.0.1"));
        for (int i = 0; i < 3; i++) {
            saved[i] = System.getProperty(PROPERTIES[i]);
        }
        System.setProperty(PROPERTIES[1], keys.toString());
        System.setProperty(PROPERTIES[2], "secret");

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so the LDIF may use attributes such as
        // cardChipId.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, new SSLUtil(
                        new KeyStoreKeyManager(keys.toFile(), "secret".toCharArray()), null)
                        .createSSLServerSocketFactory(), null));
        server = new InMemoryDirectoryServer(config);
        // true clears existing entries before the import; the path is relative to the working
        // directory.
        server.importFromLDIF(true, "stubs/ldap/directory.ldif");
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        // true also closes open client connections.
        server.shutDown(true);
        for (int i = 0; i < 3; i++) {
            if (null == saved[i]) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], saved[i]);
            }
        }
    }

    @Test
    void failsOverToTheSecondServerAndLooksUpThroughLdaps() throws Exception {
        int closedPort;
        // The port is taken and released at once, so nothing listens there and the first server
        // fails, which sends the lookup on to the LDAPS URL.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        LdapRegistryLookup lookup = new LdapRegistryLookup(
                registry("ldap://127.0.0.1:" + closedPort + "/dc=example,dc=com", url("ldaps")));
        // storeAttributeFromServers queries the servers and keeps the result; lookupCachedValue
        // reads it back without a query.
        lookup.storeAttributeFromServers(CHIP_ID, DIRECT);
        assertEquals("JDOE", lookup.lookupCachedValue(CHIP_ID));
    }

    @Test
    void errorCodes() throws Exception {
        LdapRegistryLookup noServer = new LdapRegistryLookup(registry());
        // -5 with no server configured, -6 for a chip id the directory lacks, -7 when nothing was
        // cached for that id.
        assertEquals(-5, assertThrows(SecAuthenticatorException.class,
                () -> noServer.storeAttributeFromServers(CHIP_ID, DIRECT)).getCode());
        LdapRegistryLookup lookup = new LdapRegistryLookup(registry(url("ldap")));
        assertEquals(-6, assertThrows(SecAuthenticatorException.class,
                () -> lookup.storeAttributeFromServers("FEDCBA9876543210", DIRECT)).getCode());
        assertEquals(-7, assertThrows(SecAuthenticatorException.class,
                () -> lookup.lookupCachedValue("FEDCBA9876543210")).getCode());
    }

    @Test
    void anExtendedResponseKeepsItsNameAndValue() throws Exception {
        Asn1Sequence op = new Asn1Sequence(true);
        op.add(new BigIntegerValue(BigInteger.valueOf(53)));
        op.add(new Asn1OctetString("dc=example,dc=com".getBytes(StandardCharsets.UTF_8)));
        op.add(new Asn1OctetString("busy".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The response is written with message id 7 and read back through LdapMessage.read, which
        // must return a SessionRequest carrying the result code, name and value.
        new SessionRequest(7, op).write(out);
        SessionRequest read = (SessionRequest) LdapMessage.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(53, read.getResultCode());
        assertEquals("dc=example,dc=com", read.getName());
        assertEquals("busy", read.getValue());
    }

    private static String url(String listener) {
        // The listener name selects its port; the path is the base DN.
        return listener + "://127.0.0.1:" + server.getListenPort(listener) + "/dc=example,dc=com";
    }

    /** A new registry file with the attribute names and ldapServer.1, .2, ... for the URLs. */
    private static WinTools registry(String... urls) throws Exception {
        Properties registry = new Properties();
        registry.setProperty(WINLOGON + "userShortNameLdapAttribName", "userShortName");
        registry.setProperty(WINLOGON + "userChipIdLdapAttribName", "cardChipId");
        for (int i = 0; i < urls.length; i++) {
            // Servers are numbered from 1, and each sub-key ends with a backslash.
            String key = WINLOGON + "ldapServer." + (i + 1) + "\\";
            registry.setProperty(key + "URL", urls[i]);
            registry.setProperty(key + "bindUserDN", "cn=lookup,dc=example,dc=com");
            registry.setProperty(key + "bindPassword", "secret");
        }
        Path file = Files.createTempFile(dir, "registry", ".properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            registry.store(out, null);
        }
        // Each call writes a new file and repoints the property, so each WinTools sees only the
        // servers of its own call.
        System.setProperty(PROPERTIES[0], file.toString());
        return new WinTools();
    }
}
