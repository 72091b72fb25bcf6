// Stand-in: replaces SecRouter, the HTTPS login gateway, and the application server behind it that issues the LtpaToken cookie.
package welroren.secrouter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * SecRouter and its redirect target on 127.0.0.1, HTTPS over a raw {@link SSLServerSocket} (so that
 * {@code Set-Cookie} keeps its case), one request per connection. Made with the constructor, which
 * starts listening; {@link #close()} stops it. Requests, all dispatched in {@link #handle}:
 * <ul>
 * <li>{@code POST /~~~secAuthenticator~~~Login2~~~}, body the user's certificate (DER): answers a
 * fresh challenge of 24 random bytes as Base64 text (32 characters without '/', '+' or '=').</li>
 * <li>{@code GET /<challenge>/<URL-encoded Base64 signature>/<front server>}: the challenge is used
 * once; the signature must verify with the posted certificate's key (see {@link #verify}). Then it
 * answers the refresh page to {@code https://<Host>/front/} with the cookies
 * {@code secrouter-session} (a random value) and {@code secrouter-username} (the certificate's
 * common name, Base64url, a dot and its HMAC); otherwise 403.</li>
 * <li>{@code GET /front/} (the redirect target) with the cookie {@code secrouter-username}: answers
 * the cookie {@code LtpaToken} (a random value) when the HMAC is right, otherwise 403.</li>
 * <li>{@code POST /~~~SecRouterMsg~~~}, body a SecRouter message of the eID login: answered by
 * {@link EidTerminal}, which reads the eID card through the client.</li>
 * <li>{@code GET /~~~epaSessionCookie~~~/<URL-encoded Base64 ID_PICC>/<URL-encoded Base64 session
 * cookie>/<front server>}: when the cookie is the one the eID login of that ID_PICC ended with,
 * the refresh page as above for the user "given names family names" read from the card, otherwise
 * 403.</li>
 * <li>{@code GET /<name>}: the file of that name in the file directory, if there is one.</li>
 * </ul>
 */
public class SecRouterStandIn implements Closeable {

	static final String LOGIN = "/~~~secAuthenticator~~~Login2~~~";

	/** the path of the redirect target, the application server behind SecRouter */
	static final String FRONT = "/front/";

	static final String MESSAGE = "/~~~SecRouterMsg~~~";

	static final String EID_LOGIN = "/~~~epaSessionCookie~~~/";

	private final SSLServerSocket server;

	/** directory of the static files, null for none */
	private final Path files;

	private final SecureRandom random = new SecureRandom();

	private final Mac mac;

	private final EidTerminal eid = new EidTerminal();

	/** the certificate posted for each challenge not used yet */
	private final Map<String, X509Certificate> challenges = new ConcurrentHashMap<String, X509Certificate>();

	/** the user of each session cookie and LTPA token given out */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	/**
	 * Starts listening on 127.0.0.1.
	 *
	 * @param port     the port, 0 for a free one
	 * @param keyStore the key store file (PKCS#12 or JKS) with the TLS key and certificate
	 * @param password password of the key store and its key
	 * @param files    directory of the static files, or null
	 */
	public SecRouterStandIn(int port, File keyStore, char[] password, File files)
			throws IOException, GeneralSecurityException {
		this.files = files == null ? null : files.toPath().toAbsolutePath().normalize();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keyStore, password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		mac = Mac.getInstance("HmacSHA256");
		byte[] key = new byte[32];
		random.nextBytes(key);
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s), "SecRouter stand-in connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "SecRouter stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Stops listening. */
	@Override
	public void close() throws IOException {
		server.close();
	}

	/** @return the CV certificate of the CVCA, the trust anchor of the eID card ({@code ctapi.eid.cvca}) */
	public byte[] getCvcaCertificate() {
		return eid.getCvcaCertificate();
	}

	/** @return the user (common name) of a session cookie or LTPA token given out, else null */
	public String getUser(String cookie) {
		return users.get(cookie);
	}

	/** One HTTP/1.1 response; the connection is closed after it. */
	static final class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final List<String> cookies = new ArrayList<String>();

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			Response r;
			try {
				r = handle(request[0], request[1], headers, body);
			} catch (Exception e) {
				System.err.println("SecRouter stand-in: " + request[1] + ": " + e);
				r = status(400);
			}
			System.out.println("SecRouter stand-in: " + request[0] + " " + request[1] + " -> " + r.status);
			StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + reason(r.status) + "\r\n");
			head.append("Content-Type: ").append(r.contentType).append("\r\n");
			head.append("Content-Length: ").append(r.body.length).append("\r\n");
			for (String cookie : r.cookies) {
				head.append("Set-Cookie: ").append(cookie).append("; path=/\r\n");
			}
			head.append("Connection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
			System.err.println("SecRouter stand-in: " + e);
		}
	}

	/**
	 * Answers one request. Every path of SecRouter and the redirect target is dispatched here; a
	 * further login path answers with {@link #refreshPage} as the signed challenge does.
	 *
	 * @param headers the request headers by lower-case name
	 */
	Response handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
		if (method.equals("POST") && path.equals(LOGIN)) {
			return challenge(body);
		}
		if (method.equals("POST") && path.equals(MESSAGE)) {
			return new Response(200, "application/octet-stream", eid.answer(body));
		}
		if (!method.equals("GET")) {
			return status(405);
		}
		if (path.equals(FRONT)) {
			return ltpaToken(headers.get("cookie"));
		}
		if (path.startsWith(EID_LOGIN)) {
			String[] parts = path.substring(EID_LOGIN.length()).split("/", 3);
			String user = eid.login(Base64.getDecoder().decode(URLDecoder.decode(parts[0], "UTF-8")),
					Base64.getDecoder().decode(URLDecoder.decode(parts[1], "UTF-8")));
			return user == null ? status(403) : refreshPage(user, headers.get("host"));
		}
		if (files != null) {
			Path file = files.resolve(URLDecoder.decode(path.substring(1), "UTF-8")).normalize();
			if (file.startsWith(files) && Files.isRegularFile(file)) {
				String type = URLConnection.guessContentTypeFromName(file.toString());
				return new Response(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
			}
		}
		String[] parts = path.substring(1).split("/", 3);
		if (parts.length == 3) {
			return signedChallenge(parts[0], parts[1], headers.get("host"));
		}
		return status(404);
	}

	/** Keeps the posted certificate and answers a fresh challenge for it. */
	private Response challenge(byte[] certificate) throws GeneralSecurityException {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate));
		byte[] raw = new byte[24];
		String challenge;
		do {
			random.nextBytes(raw);
			challenge = Base64.getEncoder().encodeToString(raw);
		} while (challenge.indexOf('/') >= 0 || challenge.indexOf('+') >= 0);
		challenges.put(challenge, cert);
		return new Response(200, "text/plain", challenge.getBytes(StandardCharsets.US_ASCII));
	}

	/** Checks the signed challenge and answers the refresh page with the SecRouter cookies. */
	private Response signedChallenge(String challenge, String signature, String host) throws Exception {
		X509Certificate cert = challenges.remove(challenge);
		if (cert == null || !verify(cert, Base64.getDecoder().decode(challenge),
				Base64.getDecoder().decode(URLDecoder.decode(signature, "UTF-8")))) {
			return status(403);
		}
		return refreshPage(commonName(cert), host);
	}

	/**
	 * The refresh page to the redirect target on the given host, with a new session cookie for the
	 * user and the signed username cookie.
	 */
	private Response refreshPage(String user, String host) {
		String target = "https://" + (host != null ? host : "127.0.0.1:" + getPort()) + FRONT;
		Response r = new Response(200, "text/html", ("<meta http-equiv=\"refresh\" content=\"0; URL=" + target
				+ "\">\n").getBytes(StandardCharsets.US_ASCII));
		r.cookies.add("secrouter-session=" + newToken(user));
		r.cookies.add("secrouter-username=" + base64url(user.getBytes(StandardCharsets.UTF_8)) + "."
				+ base64url(hmac(user)));
		return r;
	}

	/** The redirect target: an LTPA token for a username cookie that SecRouter signed. */
	private Response ltpaToken(String cookies) {
		for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
			String[] nameValue = cookie.trim().split("=", 2);
			String[] userMac = nameValue.length == 2 ? nameValue[1].split("\\.", 2) : new String[0];
			if (nameValue[0].equals("secrouter-username") && userMac.length == 2) {
				String user = new String(Base64.getUrlDecoder().decode(userMac[0]), StandardCharsets.UTF_8);
				if (MessageDigest.isEqual(hmac(user), Base64.getUrlDecoder().decode(userMac[1]))) {
					Response r = new Response(200, "text/plain", new byte[0]);
					r.cookies.add("LtpaToken=" + newToken(user));
					return r;
				}
			}
		}
		return status(403);
	}

	/**
	 * Checks a challenge signature as the card makes it (INTERNAL AUTHENTICATE or PSO COMPUTE
	 * DIGITAL SIGNATURE with the authentication key): RSA with PKCS#1 v1.5 padding (block type 1)
	 * around the raw challenge bytes, or around the DigestInfo of the challenge's SHA-1, SHA-256,
	 * SHA-384 or SHA-512 hash.
	 */
	static boolean verify(X509Certificate cert, byte[] challenge, byte[] signature) throws GeneralSecurityException {
		for (String algorithm : new String[] { "NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA",
				"SHA512withRSA" }) {
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(cert.getPublicKey());
			verifier.update(challenge);
			try {
				if (verifier.verify(signature)) {
					return true;
				}
			} catch (java.security.SignatureException e) {
				// wrong length or padding
			}
		}
		return false;
	}

	/** @return the common name of the certificate's subject, else the whole subject */
	private static String commonName(X509Certificate cert) throws Exception {
		String subject = cert.getSubjectX500Principal().getName();
		for (Rdn rdn : new LdapName(subject).getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				return rdn.getValue().toString();
			}
		}
		return subject;
	}

	private String newToken(String user) {
		byte[] token = new byte[32];
		random.nextBytes(token);
		String value = base64url(token);
		users.put(value, user);
		return value;
	}

	private byte[] hmac(String user) {
		synchronized (mac) {
			return mac.doFinal(user.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String base64url(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	private static Response status(int status) {
		return new Response(status, "text/plain", reason(status).getBytes(StandardCharsets.US_ASCII));
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		default:
			return "Bad Request";
		}
	}

	/** Reads a header line (ISO-8859-1) without its CR LF; the end of the stream ends it too. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Runs the stand-in until the process is stopped. Arguments: port, key store file, its password
	 * (default changeit) and the directory of the static files (default none). It writes the CVCA's
	 * CV certificate into the file cvca.cvcert beside the key store.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: SecRouterStandIn <port> <key store> [<password> [<file directory>]]");
			System.exit(2);
		}
		SecRouterStandIn s = new SecRouterStandIn(Integer.parseInt(args[0]), new File(args[1]),
				(args.length > 2 ? args[2] : "changeit").toCharArray(), args.length > 3 ? new File(args[3]) : null);
		Path cvca = new File(args[1]).getAbsoluteFile().toPath().resolveSibling("cvca.cvcert");
		Files.write(cvca, s.getCvcaCertificate());
		System.out.println("SecRouter stand-in on https://127.0.0.1:" + s.getPort() + "/, CVCA certificate in " + cvca);
		Thread.currentThread().join();
	}
}
