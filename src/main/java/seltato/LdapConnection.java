package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Vector;

public class LdapConnection {

	/** connection socket to LDAP server */
	private Socket socket;

	private InputStream input;

	private OutputStream output;

	private int messageId;

	/**
	 * open a connection to the LDAP server
	 * 
	 * @param url
	 *            server to connect to
	 * @param config connection config
	 * @throws IOException if the protocol is unknown or the connection fails
	 */
	public LdapConnection(LdapUrl url, ConnectionConfig config)
			throws IOException {

		this.messageId = 0;

		boolean isLdaps = false;
		if (url.getScheme().equalsIgnoreCase("ldaps")) {

			isLdaps = true;

		} else if (!url.getScheme().equalsIgnoreCase("ldap")) {

			throw new IOException("Unknown protocol \"" + url.getScheme()
					+ "\"  in LDAP URL.");
		}

		try {
			if (isLdaps) {
				this.socket = new SslSocket(config.getProxyHost(), config.getProxyPort(), url.getHost(), url
						.getPort(), false, url.getHost());
			} else {
				this.socket = ProxySocket.open(url.getHost(), url.getPort(), true, 20000);
			}

		} catch (Exception oops) {

			Logger.logException(oops);
			throw new IOException("Connection to LDAP server " + url.getHost()
					+ ":" + url.getPort() + " failed: " + oops.getMessage());
		}
		
		this.input = this.socket.getInputStream();
		this.output = this.socket.getOutputStream();
	}

	/**
	 * Search for LDAP entries and return the given attribute. The filter is
	 * an ANDed combination of all specified equality filters.
	 * 
	 * @param base
	 *            distinguished name of the search base for scope
	 * @param attribute
	 *            name of attribute in LDAP entry to return
	 * @param scope
	 *            LDAP scope
	 * @param filters
	 *            equality filters specifying value of attribute to compare to
	 * @return list of matched LDAP entries
	 * @throws SeltaToException if IO errors, server errors, or errors in the LDAP response occur
	 * @throws NullPointerException if {@code filters} is {@code null}.
	 */
	public synchronized EntryListResponse[] search(String base,
			String attribute, int scope, EqualityFilter[] filters)
			throws SeltaToException {

		// strip leading slash from dn
		if (base.startsWith("/")) {
			base = base.substring(1);
		}

		if (null == filters) {
			throw new NullPointerException("No LDAP filter specified.");
		}

		if (filters.length < 1) {
			throw new SeltaToException("Specified LDAP filter list is empty.");
		}

		// create filter
		LdapFilter filter;
		if (filters.length == 1) {
			filter = filters[0];
		} else {
			AndFilter andFilter = new AndFilter();
			for (int i = 0; i < filters.length; i++) {
				andFilter.addFilter(filters[i]);
			}
			filter = andFilter;
		}

		// search with filter
		return searchWithFilter(filter, base, attribute, scope);
	}

	/**
	 * search with predefined filter
	 * 
	 * @param filter /
	 * @param base DN
	 * @param attribute /
	 * @param scope /
	 * @return matched entries
	 * @throws SeltaToException if IO errors, server errors, or errors in the LDAP response occur
	 */
	private final EntryListResponse[] searchWithFilter(LdapFilter filter,
			String base, String attribute, int scope) throws SeltaToException {

		SearchRequest req = new SearchRequest(++this.messageId);
		Vector<String> attributes = new Vector<String>();
		attributes.addElement(attribute);
		req.setAttributes(attributes);
		req.setBaseDn(base);
		// always dereference aliases
		req.setDerefAliases(3);
		req.setFilter(filter);
		req.setScope(scope);
		req.setSizeLimit(1000);
		req.setTimeLimit(300);
		req.setTypesOnly(false);

		try {
			req.write(this.output);
		} catch (Exception oops) {
			Logger.logException(oops);
			throw new SeltaToException("Error sending the search to the LDAP server: " + oops);
		}
		LinkedList<EntryListResponse> results = new LinkedList<EntryListResponse>();
		boolean seenResult = false;
		while (!seenResult) {
			LdapMessage msg;
			try {
				msg = LdapMessage.read(this.input);
			} catch (Exception oops) { // LdapException and IOException
				Logger.logException(oops);
				throw new SeltaToException("Response from LDAP server cannot be parsed: " + oops);
			}

			if (msg instanceof EntryListResponse) {
				results.add((EntryListResponse) msg);
			} else if (msg instanceof SessionRequest) {
				SessionRequest res = (SessionRequest) msg;
				throw new SeltaToException("Received error message during search from LDAP server. Result code is "
								+ res.getResultCode()
								+ ", name of response is '"
								+ res.getName()
								+ "' with message '"
								+ res.getValue()
								+ "'");
			} else if (msg instanceof ResultResponse) {
				ResultResponse res = (ResultResponse) msg;
				Logger.fine("LDAP search finished with result code "
						+ res.getResultCode());
				seenResult = true;
				if (0 != res.getResultCode()) {
					throw new SeltaToException("LDAP search ended with result code " + res.getResultCode());
				}
			} else {
				Logger.warning(
						"Ignored LDAP response message type "
								+ msg);
			}
		}

		return results.toArray(new EntryListResponse[results.size()]);
	}

	/**
	 * bind with given DN and password to LDAP server
	 * 
	 * @param dn /
	 * @param password /
	 * @throws SeltaToException if IO errors, server errors, or errors in the LDAP response occur
	 */
	public synchronized void bind(String dn, String password)
			throws SeltaToException {

		BindRequest.bind(dn, password, this.input, this.output, ++this.messageId);
	}

	/**
	 * unbind, close and discard connection
	 */
	public synchronized void unbind() {

		try {
			UnbindRequest unbind = new UnbindRequest(++this.messageId);
			unbind.write(this.output);
		} catch (Exception oops) {
			Logger.error("Error unbinding from LDAP server: " + oops.toString());
		} finally {
			this.input = null;
			this.output = null;

			try {
				this.socket.close();
			} catch (IOException oops) {
				Logger
						.error("Error closing the socket to the LDAP server: "
								+ oops.toString());
			}
			this.socket = null;
		}
	}

} // end class
