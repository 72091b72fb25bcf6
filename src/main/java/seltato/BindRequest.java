package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * code for a BIND request to the LDAP server; only simple authentication is supported for sending, simple and SASL
 * requests can be parsed
 * 
 * <code>
 * BindRequest ::= [APPLICATION 0] SEQUENCE { version       INTEGER (1 .. 127),
 * 	name          LDAPDN,
 * 	authentication   authentication CHOICE {
 * 		simple        [0] OCTET STRING,
 * 			-- 1 and 2 reserved
 * 		 		sasl          [3] SaslCredentials } }
 * 			</code>
 */

public class BindRequest
		extends LdapMessage {

	private int version;

	private int authType;

	private String name;

	private String password;

	private String saslMechanism;

	private String saslCredentials;

	{
		this.version = -1;
		this.authType = -1;
		this.name = null;
		this.password = null;
		this.saslMechanism = "";
		this.saslCredentials = "";
	}

	public BindRequest(int messageID, Asn1Sequence protocolOp) throws LdapException {

		super(messageID);
		this.parse(protocolOp);
	}

	public BindRequest(int messageID) throws LdapException {
		super(messageID);
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getAuthType() {
		return this.authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private final void parse(Asn1Sequence protocolOp) throws LdapException {

		try {

			this.version = ((Asn1Integer) protocolOp.get(0)).getValue().intValue();

			if (protocolOp.size() > 1) {

				this.name = new String(((Asn1OctetString) protocolOp.get(1))
						.getBytes(), "UTF-8");
			} else {
				name = "";
			}

			if (protocolOp.size() > 2) {

				this.authType = ((Asn1Tagged) protocolOp.get(2)).getTag();
				switch (this.authType) {

					// simple authentication
					case 0 :
						this.parseSimpleAuth(protocolOp);
						break;

					// SASL
					case 3 :
						this.parseSasl(protocolOp);
						break;
				}
			}

		} catch (IOException oops) {

			throw new LdapException("Fehler beim Empfangen der Anforderung: "
					+ oops);
		}
	}

	private final void parseSimpleAuth(Asn1Sequence protocolOp)
			throws LdapException {

		try {

			this.password = new String(((Asn1Tagged) protocolOp.get(2))
					.getBytes(), "UTF-8");
		} catch (IOException oops) {

			throw new LdapException("Fehler beim Empfangen der Anforderung: "
					+ oops);
		}
	}

	private final void parseSasl(Asn1Sequence protocolOp) throws LdapException {

		try {

			Asn1Tagged saslTag = (Asn1Tagged) protocolOp.get(2);
			Asn1Sequence saslSequence = new Asn1Sequence(
					saslTag.getBytes(), true);

			this.saslMechanism = new String(((Asn1OctetString) saslSequence.get(0)).getBytes(),
					"UTF-8");
			if (saslSequence.size() == 2) {

				this.saslCredentials = new String(((Asn1OctetString) saslSequence.get(1))
						.getBytes(), "UTF-8");
			}
		} catch (IOException oops) {

			throw new LdapException("Fehler beim Empfangen der Anforderung: "
					+ oops);
		} catch (ParseException e) {

			throw new LdapException("Fehler beim Parsen der Anforderung: " + e);
		}
	}

	@Override
	protected Asn1Tagged encodeOp() throws LdapException {

		try {
			Asn1Sequence seq = new Asn1Sequence(true);
			seq.add(new Asn1Integer(new BigInteger(new Integer(this
					.getVersion()).toString())));
			if (this.getName() == null) {
				seq.add(new Asn1OctetString(new byte[0]));
			} else {
				seq.add(new Asn1OctetString(this.getName().getBytes("UTF-8")));
			}

			// only simple authentication (0) can be sent
			if (this.getAuthType() != 0) {
				throw new LdapException("SASL BIND not supported.");
			}

			String password = this.getPassword();
			if (null == password) {
				throw new LdapException("Password not set for BIND.");
			}
			seq.add(new Asn1Tagged(new Asn1OctetString(password
					.getBytes("UTF-8")), this.getAuthType(), true));
			return new Asn1Tagged(seq, 0, true, false, true);
		} catch (IOException e) {

			throw new LdapException("Fehler beim Senden der Antwort: " + e);
		}
	}

	/**
	 * bind to the LDAP server with the given name and password
	 * 
	 * @param name
	 *            user at the LDAP server
	 * @param password
	 *            password of the user
	 * @param in
	 *            input stream for reading the server's response
	 * @param out
	 *            output stream to send the bind message to the server
	 * @param messageID
	 *            ID to identify this bind request
	 * @throws SeltaToException if IO errors, server errors, or errors in the LDAP response occur
	 */
	public static void bind(String name, String password, InputStream in, OutputStream out, int messageID)
			throws SeltaToException {

		try {

			BindRequest bind = new BindRequest(messageID);
			bind.setName(name);
			bind.setPassword(password);
			bind.setVersion(3);
			// simple authentication
			bind.setAuthType(0);
			bind.write(out);

			LdapMessage reply = LdapMessage.read(in);
			if (!(reply instanceof BindResponse)) {
				throw new LdapException(
					"Received LDAP response message type "
						+ reply
						+ ", but expected a BIND Response");
			}

			int result = ((BindResponse) reply).getResultCode();
			if (result != 0) {
				throw new LdapException(
					"LDAP BIND Response returned result code "
						+ result);
			}

		} catch (Exception oops) { // LdapException and IOException
			
			Logger.logException(oops);
			throw new SeltaToException("Error binding to LDAP server: " + oops);
		}
	}

} // end class
