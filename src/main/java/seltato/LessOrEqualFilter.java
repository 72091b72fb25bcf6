/*
 * Less-or-equal assertion filter that is parsed from the wire; it is encoded with choice number 6.
 */
package seltato;

public class LessOrEqualFilter extends AttributeValueFilter {

	protected LessOrEqualFilter(Asn1Tagged taggedFilter) throws LdapException {

		super(taggedFilter);
	}

	@Override
	protected int getFilterType() {

		return 6;
	}
		
} // end class
