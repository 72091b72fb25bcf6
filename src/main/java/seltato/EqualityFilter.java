package seltato;

/**
 * test attribute description for equality <filter> ::= CHOICE { equalityMatch [3] AttributeValueAssertion }
 * 
 */
public class EqualityFilter extends AttributeValueFilter {

	/**
	 * create equality filter with given attribute and value
	 * 
	 * @param desc
	 *            of attribute to compare
	 * @param value
	 *            to compare with attribute value
	 */
	public EqualityFilter(String desc, String value) {

		super(desc, value);
	}

	protected EqualityFilter(Asn1Tagged taggedFilter) throws LdapException {

		super(taggedFilter);
	}

	@Override
	protected int getFilterType() {

		return 3;
	}
} // end class
