/*
 * Models an LDAP AND filter as an ordered list of sub filters. The list is filled either through
 * addFilter or by parsing a tagged ASN.1 value, where each element is decoded recursively by
 * LdapFilter.parse. For encoding, the sub filters are gathered in insertion order and wrapped in
 * tag 0, the AND choice of the filter grammar.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * LDAP filter consisting of an AND-combination of sub filters
 * 
 */
public class AndFilter extends LdapFilter {

	// LDAP filters sub filters
	private LinkedList filters;

	public AndFilter() {
		this.filters = new LinkedList();
	}

	public AndFilter(Asn1Tagged taggedAndFilter) throws LdapException {

		this.filters = new LinkedList();
		Asn1Sequence sequence;
		try {
			// 17 is the ASN.1 universal tag number for SET, matching the SET OF sub filters; a
			// parse failure becomes an LdapException.
			sequence = (Asn1Sequence) taggedAndFilter.getObject(17);
		} catch (ParseException oops) {
			throw new LdapException(
				"The sub filters in an LDAP AND-filter cannot be parsed: "
					+ oops.getMessage());
		}

		for (int i = 0; i < sequence.size(); i++) {

			this.filters.add(LdapFilter.parse((Asn1Tagged) sequence.get(i)));
		}
	}

	public void addFilter(LdapFilter asn1Filter) {

		this.filters.add(asn1Filter);
	}

	@Override
	protected Asn1Tagged encodeFilter() {

		Asn1Sequence filterset = new Asn1Sequence(true);
		LdapFilter filter;
		for (Iterator it = this.filters.iterator(); it.hasNext(); ) {

			filter = (LdapFilter) it.next();
			filterset.add(filter);
		}
		return new Asn1Tagged(filterset, 0, false, true, true);
	}

} // end class
