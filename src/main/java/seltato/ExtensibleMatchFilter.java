package seltato;

import java.text.ParseException;

/**
 * test for extensible match <filter> ::= CHOICE { attribute [9] extensibleMatch MatchingRuleAssertion }
 * 
 * MatchingRuleAssertion ::= SEQUENCE { matchingRule [1] MatchingRuleId OPTIONAL, type [2] AttributeDescription OPTIONAL, matchValue
 * [3] AssertionValue, dnAttributes [4] BOOLEAN DEFAULT FALSE }
 */
public class ExtensibleMatchFilter extends LdapFilter {

	private Asn1Sequence sequence;

	public ExtensibleMatchFilter(Asn1Tagged taggedFilter) throws LdapException {

		try {

			this.sequence = (Asn1Sequence) taggedFilter.getObject(16);
		} catch (ParseException oops) {

			throw new LdapException(
				"The sub filters in an LDAP extensible-match-filter cannot be parsed: "
					+ oops.getMessage());
		}
	}

	@Override
	protected Asn1Tagged encodeFilter() {

		return new Asn1Tagged(this.sequence, 9, false, true, true);
	}
			
} // end class
