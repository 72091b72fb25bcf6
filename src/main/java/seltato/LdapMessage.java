package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * abstract superclass of LDAP messages
 * 
 */
public abstract class LdapMessage {

	private int messageId;

	/**
	 * reads the next LDAP message and returns the matching subclass (BindRequest, BindResponse, UnbindRequest, SearchRequest,
	 * EntryListResponse, ResultResponse, ExtendedRequest, SessionRequest)
	 * 
	 * @param is stream to read message from plain TCP socket
	 * @return LdapMessage-object parsed from the next bytes of the input stream
	 * @throws LdapException if protocol errors occur
	 * @throws IOException if IO errors occur
	 */
	public static LdapMessage read(InputStream is)
		throws LdapException, IOException {

		Asn1Sequence seq; // first field is message ID, second the OP
		try {
			seq = (Asn1Sequence) Asn1Reader.read(is, 5000000, false);
		} catch (ParseException oops) {
			throw new LdapException(
				"LDAP message from input stream cannot be parsed: "
					+ oops.getMessage());
		}
		int msgId = ((Asn1Integer) seq.get(0)).getValue().intValue();

		Asn1Tagged tag = (Asn1Tagged) seq.get(1);
		int opType = tag.getTag();
		Asn1Sequence op;
		try {
			op = (Asn1Sequence) tag.getObject(16);
		} catch (ParseException oops) {
			throw new LdapException(
				"protocolOp in LDAP message from input stream cannot be parsed: "
					+ oops.getMessage());
		}

		switch (opType) {

			case 0 :

				Logger.fine("LDAP: incoming bind request");
				return new BindRequest(msgId, op);

			case 1 :

				Logger.fine("LDAP: incoming bind response");
				return new BindResponse(msgId, op);

			case 2 :

				Logger.fine("LDAP: incoming unbind request");
				return new UnbindRequest(msgId, op);

			case 3 :

				Logger.fine("LDAP: incoming search request");
				return new SearchRequest(msgId, op);

			case 4 :

				Logger.fine("LDAP: incoming search response entry");
				return new EntryListResponse(msgId, op);

			case 5 :

				Logger.fine("LDAP: incoming search result done");
				return new ResultResponse(msgId, op);

			case 23 :

				Logger.fine("LDAP: incoming extended request");
				return new ExtendedRequest(msgId, op);

			case 24 :

				Logger.fine("LDAP: incoming extended response");
				return new SessionRequest(msgId, op);

			default :

				throw new LdapException(
					"Unknown incoming LDAP message: type " + opType);
		}
	}

	protected LdapMessage(int messageId) {
		this.messageId = messageId;
	}

	protected abstract Asn1Tagged encodeOp() throws LdapException; // defined by operation sub classes

	public void write(OutputStream os) throws LdapException {

		Asn1Sequence seq = new Asn1Sequence(true);
		seq.add(new Asn1Integer(BigInteger.valueOf(this.messageId)));
		seq.add(encodeOp());
		try {
			seq.writeTo(os);
		} catch (IOException oops) {
			Logger.logException(oops);
			throw new LdapException("IO error when encoding the LDAP message: "
				+ oops);
		}
	}

} // end class
