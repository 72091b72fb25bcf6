/*
 * Base of all LDAP filter types and the factory that parses them. parse reads a tagged ASN.1
 * filter and chooses the subclass by tag number, which makes nested AND, OR and NOT filters decode
 * recursively. Each subclass implements only encodeFilter, and every Asn1Encodable method here
 * delegates to a freshly built tagged encoding.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * base class of LDAP filters, encoded as tagged ASN.1 objects
 * 
 * <filter> ::= CHOICE {
 * 		and   		[0] SET OF Filter,
 * 		or    		[1] SET OF Filter,
 * 		not   		[2] Filter,
 * 		equalityMatch  	[3] AttributeValueAssertion,
 * 		substrings      [4] SubstringFilter,
 * 		greaterOrEqual  [5] AttributeValueAssertion,
 * 		lessOrEqual     [6] AttributeValueAssertion,
 * 		present         [7] AttributeDescription,
 * 		approxMatch     [8] AttributeValueAssertion,
 * 		extensibleMatch [9] MatchingRuleAssertion
 * }
 * 
 */
public abstract class LdapFilter extends Asn1Object implements Asn1Encodable {

	/**
	 * The tag number selects the choice from the grammar above, for example tag 3 gives an
	 * EqualityFilter. Any number outside 0 to 9 throws an LdapException.
	 */
	public static LdapFilter parse(Asn1Tagged taggedFilter) throws LdapException {

		int tagNo = taggedFilter.getTag();
		switch (tagNo) {
			
			case 0 :
				return new AndFilter(taggedFilter);
			case 1 :
				return new OrFilter(taggedFilter);
			case 2 :
				return new NotFilter(taggedFilter);
			case 3 :
				return new EqualityFilter(taggedFilter);
			case 4 :
				return new SubstringFilter(taggedFilter);
			case 5 :
				return new GreaterOrEqualFilter(taggedFilter);
			case 6 :
				return new LessOrEqualFilter(taggedFilter);
			case 7 :
				return new PresentFilter(taggedFilter);
			case 8 :
				return new ApproxMatchFilter(taggedFilter);
			case 9 :
				return new ExtensibleMatchFilter(taggedFilter);
			default :
				throw new LdapException("Unknown LDAP filter: type " + tagNo);
		}
	}

	/**
	 * Builds the tagged ASN.1 form of this filter; subclasses choose the tag number matching their
	 * grammar choice.
	 */
	protected abstract Asn1Tagged encodeFilter();
	
	/**
	 * Each of these methods calls encodeFilter again, so the encoding is rebuilt on every call and
	 * reflects the filter's current state, for example after addFilter.
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		this.encodeFilter().writeTo(os);
	}
	
	@Override
	public long getValueLength() {
		return this.encodeFilter().getValueLength();
	}
	
	@Override
	public byte[] encode() {
		return this.encodeFilter().encode();
	}
	
	@Override
	public long getEncodedLength() {
		return this.encodeFilter().getEncodedLength();
	}
	
	@Override
	public String toIndentedString(String indent, boolean firstlineIndent) throws ParseException {
		return this.encodeFilter().toIndentedString(indent, firstlineIndent);
	}

} // end class
