/*
 * Tests whether an attribute is present, keeping its description as a string decoded from UTF-8.
 * Encoding turns it back into an octet string under choice number 7.
 */
package seltato;

import java.io.UnsupportedEncodingException;

/**
 * LDAP filter item for testing, that an attribute is present
 * 
 */
public class PresentFilter extends LdapFilter {

	private String attributeDesc;

	public PresentFilter(Asn1Tagged taggedFilter) throws LdapException {

		try {

			// 4 is the ASN.1 universal tag for OCTET STRING; any failure in the cast or the
			// decoding becomes an LdapException.
			Asn1OctetString ldapStr = (Asn1OctetString) taggedFilter.getObject(4);
			this.attributeDesc = new String(ldapStr.getBytes(), "UTF-8");

		} catch (Exception oops) {

			throw new LdapException(
				"The attribute description in an LDAP present-filter cannot be parsed: "
					+ oops.getMessage());
		}
	}

	@Override
	protected Asn1Tagged encodeFilter() {

		Asn1OctetString ldapString;
		try {

			ldapString = new Asn1OctetString(this.attributeDesc.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException oops) {

			throw new IllegalStateException("UTF-8 not supported in LDAPFilterPresent: " + oops.getMessage());
		}
		return new Asn1Tagged(ldapString, 7, false, true, true);
	}

} // end class
