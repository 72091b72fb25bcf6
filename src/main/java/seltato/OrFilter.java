/*
 * Models an LDAP OR filter as a list of sub filters that are parsed recursively through
 * LdapFilter.parse from a tagged SET. The list can also start empty from the no-argument
 * constructor. Encoding collects the sub filters in list order and wraps them in tag 1.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

public class OrFilter extends LdapFilter {

	private LinkedList filters;

	public OrFilter() {
		this.filters = new LinkedList();
	}

	public OrFilter(Asn1Tagged taggedOrFilter) throws LdapException {

		this.filters = new LinkedList();
		Asn1Sequence sequence;
		try {
			// 17 is the ASN.1 universal tag for SET, as in SET OF Filter.
			sequence = (Asn1Sequence) taggedOrFilter.getObject(17);
		} catch (ParseException oops) {
			throw new LdapException(
				"The sub filters in an LDAP OR-filter cannot be parsed: "
					+ oops.getMessage());
		}

		for (int i = 0; i < sequence.size(); i++) {

			this.filters.add(LdapFilter.parse((Asn1Tagged) sequence.get(i)));
		}
	}

	@Override
	protected Asn1Tagged encodeFilter() {

		Asn1Sequence filterset = new Asn1Sequence(true);
		LdapFilter filter;
		for (Iterator it = this.filters.iterator(); it.hasNext(); ) {

			filter = (LdapFilter) it.next();
			filterset.add(filter);
		}
		return new Asn1Tagged(filterset, 1, false, true, true);
	}

} // end class
