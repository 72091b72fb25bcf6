/*
 * Checked exception for LDAP encoding, parsing and protocol errors.
 */
package seltato;

public class LdapException extends Exception {

	public LdapException(String message) {
		super(message);
	}

}
