/*
 * Greater-or-equal assertion filter that is parsed from the wire; it is encoded with choice number
 * 5.
 */
package seltato;

public class GreaterOrEqualFilter extends AttributeValueFilter {

	protected GreaterOrEqualFilter(Asn1Tagged taggedSequence) throws LdapException {
		
		super(taggedSequence);
	}

	@Override
	protected int getFilterType() {
		
		return 5;
	}
	
} // end class
