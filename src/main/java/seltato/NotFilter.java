/*
 * An LDAP NOT filter that wraps exactly one sub filter. The sub filter is parsed recursively from
 * the tagged content and re-wrapped under tag 2 when encoding.
 */
package seltato;

import java.text.ParseException;

public class NotFilter extends LdapFilter {

	private LdapFilter subFilter;

	public NotFilter(Asn1Tagged taggedNotFilter) throws LdapException {

		Asn1Tagged tagged;
		try {

			// The content is read as a single tagged filter, unlike the SET used by AND and OR.
			tagged = (Asn1Tagged) taggedNotFilter.getObject();

		} catch (ParseException oops) {

			throw new LdapException(
				"The sub filters in an LDAP NOT-filter cannot be parsed: "
					+ oops.getMessage());
		}
		this.subFilter = LdapFilter.parse(tagged);
	}

	@Override
	protected Asn1Tagged encodeFilter() {

		return new Asn1Tagged(this.subFilter, 2, false, true, false);
	}

} // end class
