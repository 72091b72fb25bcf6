/*
 * Keeps a substring filter's inner sequence undecoded and writes it back unchanged under tag 4, so
 * its parts are never inspected.
 */
package seltato;

import java.text.ParseException;

public class SubstringFilter extends LdapFilter {

	private Asn1Sequence substrings;

	public SubstringFilter(Asn1Tagged taggedFilter) throws LdapException {

		try {

			this.substrings = (Asn1Sequence) taggedFilter.getObject(16);
		} catch (ParseException oops) {

			throw new LdapException(
				"The sub filters in an LDAP substring-filter cannot be parsed: "
					+ oops.getMessage());
		}
	}

	@Override
	protected Asn1Tagged encodeFilter() {

		return new Asn1Tagged(this.substrings, 4, false, true, true);
	}

} // end class
