package seltato;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {

    /**
     * The three trust-store properties. Their order matches the values written in createServerKey,
     * and savedTrust is indexed the same way.
     */
    private static final String[] TRUST_PROPERTIES = {
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
    /**
     * The values these properties had before the tests, null where a property was unset, so
     * restoreTrustStore can clear it instead of setting it.
     */
    private static final String[] savedTrust = new String[3];
    /**
     * Server-side TLS context holding the keytool key; every Server built with tls true takes its
     * listener from here.
     */
    private static SSLContext serverContext;
    /**
     * DER bytes of the server certificate, compared with what each connection reports from the
     * handshake.
     */
    private static byte[] serverCert;

    /** A server key and certificate for 127.0.0.1 from keytool; the client trusts it through the trust store. */
    @BeforeAll
    static void createServerKey(@TempDir Path dir) throws Exception {
        Path keys = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", "secret").inheritIO().start();
        // A nonzero exit fails here rather than later, when the missing or partial key store is
        // loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random source fall back to
        // the defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);
        serverCert = ks.getCertificate("server").getEncoded();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store; only the certificate goes into it, never the
        // private key.
        trust.load(null, null);
        trust.setCertificateEntry("secrouter", ks.getCertificate("server"));
        Path trustFile = dir.resolve("trust.p12");
        try (OutputStream out = new FileOutputStream(trustFile.toFile())) {
            trust.store(out, "secret".toCharArray());
        }
        String[] values = { trustFile.toString(), "secret", "PKCS12" };
        for (int i = 0; i < 3; i++) {
            savedTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
            System.setProperty(TRUST_PROPERTIES[i], values[i]);
        }
    }

    @AfterAll
    static void restoreTrustStore() {
        // A saved null clears the property, because System.setProperty rejects a null value.
        for (int i = 0; i < 3; i++) {
            if (savedTrust[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], savedTrust[i]);
            }
        }
    }

    @Test
    void socketConnectionGetsPostsAndFollowsARelativeRedirect() throws Exception {
        // The first request, to /dir/page?, gets a 302 with the relative Location "next"; every
        // later request gets its request line and body echoed, joined by "|".
        try (Server server = new Server(false, req -> req.startsWith("GET /dir/page?")
                ? answer("302 Found", "Location: next\r\n", "")
                : answer("200 OK", "", requestLine(req) + "|" + body(req)))) {
            // "next" resolved against /dir/page?x=1 gives /dir/next, without the query; an empty
            // body leaves nothing after the "|".
            assertEquals("GET /dir/next HTTP/1.0|",
                    fetch(new SocketHttpConnection(server.url("/dir/page?x=1"), null, 0, 5, null, null, false)));
            assertEquals("POST /form?y=2 HTTP/1.0|a=b",
                    fetch(new SocketHttpConnection(server.url("/form?y=2"), null, 0, 5, "a=b".getBytes(ISO_8859_1),
                            "application/x-www-form-urlencoded", false)));
            // Index 2 because the redirect test already made requests 0 and 1 on this server.
            assertTrue(server.requests.get(2).contains("\r\nContent-Type: application/x-www-form-urlencoded\r\n"));
        }
    }

    @Test
    void socketConnectionOverHttpsGivesTheServerCertificate() throws Exception {
        try (Server server = new Server(true, req -> answer("200 OK", "", requestLine(req)))) {
            SocketHttpConnection c = new SocketHttpConnection(
                    server.url("/~~~x~~~/a%2Bb/https://127.0.0.1/"), null, 0, 5, null, null, false);
            assertEquals("GET /~~~x~~~/a%2Bb/https://127.0.0.1/ HTTP/1.0", fetch(c));
            assertArrayEquals(serverCert, c.getServerCertificate());
        }
    }

    /** The SecRouter login as the session does it: challenge POST, then the LTPA step without redirects. */
    @Test
    void urlConnectionPostsOverHttpsAndReadsCookies() throws Exception {
        // A POST gets the challenge and three cookies; a GET carrying the username cookie gets a
        // 302 with LtpaToken; any other request gets 200 with the cookie "other".
        try (Server server = new Server(true, req -> req.startsWith("POST ")
                ? answer("200 OK", "Set-Cookie: secrouter-session=S1; path=/\r\n"
                        + "Set-Cookie: secrouter-username=jdoe; path=/\r\nSet-Cookie: plain=P\r\n", "challenge for " + body(req))
                : req.contains("\r\nCookie: secrouter-username=jdoe\r\n")
                ? answer("302 Found", "Location: /other\r\nSet-Cookie: LtpaToken=L1; path=/\r\n", "")
                : answer("200 OK", "Set-Cookie: other=1; path=/\r\n", ""))) {
            UrlHttpConnection login = new UrlHttpConnection(server.url("/~~~secAuthenticator~~~Login2~~~"), 5,
                    "CERT".getBytes(ISO_8859_1), "application/octet-stream");
            login.addHeader("X-Card", "1");
            login.sendRequest();
            // The certificate is already available after sendRequest, before the response is read.
            assertArrayEquals(serverCert, login.getServerCertificate());
            assertEquals("challenge for CERT", new String(login.readResponse().getBody(), ISO_8859_1));
            assertTrue(server.requests.get(0).contains("\r\nContent-Type: application/octet-stream\r\n"));
            assertTrue(server.requests.get(0).contains("\r\nX-Card: 1\r\n"));
            assertEquals("S1", login.getCookie("secrouter-session"));
            assertEquals("jdoe", login.getCookie("secrouter-username"));
            // A cookie without a path attribute is read as well.
            assertEquals("P", login.getCookie("plain"));

            // This connection has no sendRequest call, yet the test expects L1, which the server
            // sends only to a request carrying the Cookie header. So getCookie must make that
            // request itself.
            UrlHttpConnection ltpa = new UrlHttpConnection(server.url("/ltpa"), 5, null, null);
            ltpa.addHeader("Cookie", "secrouter-username=jdoe");
            // LtpaToken appears only on the 302; following it to /other would give the 200 that
            // sets "other" instead.
            ltpa.setFollowRedirects(false);
            assertEquals("L1", ltpa.getCookie("LtpaToken"));
        }
    }

    @Test
    void aServerThatDoesNotAnswerTimesOutAfterTheTimeoutInSeconds() throws Exception {
        // With no handler the server accepts connections but never reads or answers, so each
        // client blocks until its timeout.
        try (Server server = new Server(false, null)) {
            UrlHttpConnection url = new UrlHttpConnection(server.url("/"), 1, null, null);
            url.sendRequest();
            // The URL-based connection is expected to fail with InterruptedIOException, of which
            // SocketTimeoutException is a subclass; the socket-based one with
            // SocketTimeoutException itself.
            assertTakesAboutOneSecond(InterruptedIOException.class, url::readResponse);
            SocketHttpConnection socket = new SocketHttpConnection(server.url("/"), null, 0, 1, null, null, false);
            socket.sendRequest();
            assertTakesAboutOneSecond(SocketTimeoutException.class, socket::readResponse);
        }
    }

    @Test
    void responseHeadersKeepTheFileNameCaseAndMustEndWithAnEmptyLine() throws Exception {
        HttpResponseReader reader = new HttpResponseReader(stream(
                "HTTP/1.1 200 OK\r\nContent-Disposition: attachment; filename=\"Report-A.PDF\"\r\n\r\nbody"));
        assertEquals(200, reader.getStatusCode());
        assertEquals("Report-A.PDF", reader.getFilename());
        // A header block without its closing empty line makes the constructor throw EOFException.
        assertThrows(EOFException.class, () -> new HttpResponseReader(stream("HTTP/1.0 200 OK\r\nContent-Length: 3\r\n")));
    }

    @Test
    void aLineThatFillsTheBufferKeepsItsCrLfAndCloseReachesTheCountedStream() throws Exception {
        String line = "x".repeat(0x270F);
        // The line must come back with its CR LF still attached and must stop before "next".
        assertEquals(line + "\r\n", StreamUtils.readLine(stream(line + "\r\nnext"), true, false));
        // A one-element array lets the anonymous stream record the call, since the local it
        // captures must be effectively final.
        boolean[] closed = { false };
        new CountingInputStream(new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }).close();
        assertTrue(closed[0]);
    }

    private static void assertTakesAboutOneSecond(Class<? extends Throwable> expected, Executable call) {
        long start = System.nanoTime();
        assertThrows(expected, call);
        long millis = (System.nanoTime() - start) / 1000000;
        // The 900 ms floor catches a failure that comes at once, such as a refused connection,
        // which would still satisfy assertThrows.
        assertTrue(900 <= millis && millis < 5000, "timed out after " + millis + " ms");
    }

    private static String fetch(BaseConnection c) throws Exception {
        // sendRequest comes before readResponse; the body bytes are read as ISO-8859-1, one char
        // per byte.
        c.sendRequest();
        return new String(c.readResponse().getBody(), ISO_8859_1);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(ISO_8859_1));
    }

    private static String requestLine(String request) {
        // The first line up to, but without, its CR LF; the server's reader guarantees the request
        // holds one.
        return request.substring(0, request.indexOf("\r\n"));
    }

    private static String body(String request) {
        // Plus 4 skips the CR LF CR LF that ends the headers; with no body the result is empty.
        return request.substring(request.indexOf("\r\n\r\n") + 4);
    }

    private static String answer(String status, String headers, String body) {
        // body.length() counts chars, which equals the byte count because ISO-8859-1 encodes each
        // char as one byte. For example, body "ab" gives "Content-Length: 2". Every header line
        // passed in must already end with CR LF.
        return "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
    }

    /** HTTP or HTTPS on 127.0.0.1: answers each request with the handler's text; without a handler it never answers. */
    private static final class Server implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; url reads it back.
         */
        final ServerSocket listener;
        /**
         * Requests in arrival order; copy-on-write because the server thread adds and the test
         * thread reads.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * Kept so close can drop connections that the no-handler case leaves open.
         */
        final List<Socket> accepted = new CopyOnWriteArrayList<>();

        Server(boolean tls, Function<String, String> handler) throws IOException {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            listener = tls ? serverContext.getServerSocketFactory().createServerSocket(0, 10, loopback)
                    : new ServerSocket(0, 10, loopback);
            // One thread serves connections one after another; after close, accept throws,
            // isClosed turns true and the loop ends.
            Thread thread = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket s = listener.accept();
                        accepted.add(s);
                        if (handler != null) {
                            String request = readRequest(s.getInputStream());
                            requests.add(request);
                            s.getOutputStream().write(handler.apply(request).getBytes(ISO_8859_1));
                            s.close();
                        }
                    } catch (IOException e) {
                        // next connection
                    }
                }
            });
            // A daemon thread, so a blocked accept cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String path) {
            // The scheme follows the listener type, so a test needs no separate flag.
            return (listener instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + listener.getLocalPort() + path;
        }

        private static String readRequest(InputStream in) throws IOException {
            StringBuilder head = new StringBuilder();
            // Reading one byte at a time until the blank line leaves the body unread in the stream
            // for readNBytes. Each byte becomes the char of the same value.
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                head.append((char) b);
            }
            // The match is case-insensitive and anchored after a CR LF so it finds a header name.
            // With no match the body length is 0.
            Matcher length = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)").matcher(head);
            byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
            return head + new String(body, ISO_8859_1);
        }

        @Override
        public void close() throws IOException {
            // Closing the listener first ends the accept loop; then every connection it left open
            // is closed.
            listener.close();
            for (Socket s : accepted) {
                s.close();
            }
        }
    }
}
