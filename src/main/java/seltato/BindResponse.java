package seltato;

/**
 * the LDAP server's answer to a BIND request; it carries an LDAPResult like the end of a search
 * 
 * <code>
 * BindResponse ::= [APPLICATION 1] SEQUENCE { COMPONENTS OF LDAPResult,
 * 	serverSaslCreds    [7] OCTET STRING OPTIONAL }
 * </code>
 */
public class BindResponse
		extends ResultResponse {

	public BindResponse(int messageID, Asn1Sequence protocolOp) throws LdapException {
		super(messageID, protocolOp);
	}

	@Override
	protected Asn1Tagged encodeOp() throws LdapException {
		// the same success result, under the tag of a BIND response
		return new Asn1Tagged(1, true, false, false, super.encodeOp().getBytes());
	}

} // end class
