package seltato;

/**
 * test for approx match <filter> ::= CHOICE { approxMatch [8] AttributeValueAssertion }
 * 
 */
public class ApproxMatchFilter extends AttributeValueFilter {

	protected ApproxMatchFilter(Asn1Tagged taggedFilter) throws LdapException {

		super(taggedFilter);
	}
	
	@Override
	protected int getFilterType() {
		return 8; 
	}

} // end class
