package seltato;

/**
 * code for an UNBIND request to the LDAP server; it has no content, and the server closes the
 * connection without an answer
 * 
 * <code>
 * UnbindRequest ::= [APPLICATION 2] NULL
 * </code>
 */
public class UnbindRequest
		extends LdapMessage {

	public UnbindRequest(int messageID) {
		super(messageID);
	}

	public UnbindRequest(int messageID, Asn1Sequence protocolOp) {
		super(messageID);
	}

	@Override
	protected Asn1Tagged encodeOp() {
		return new Asn1Tagged(2, true, false, true, new byte[0]);
	}

} // end class
