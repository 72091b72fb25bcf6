/*
 * Shared base for filters made of an attribute description and an assertion value, both held as
 * raw bytes. Subclasses supply only their choice number through getFilterType, and encodeFilter
 * wraps the two values under that number. Values come either from strings encoded as UTF-8 or from
 * a tagged ASN.1 sequence.
 */
package seltato;

import java.io.UnsupportedEncodingException;

/**
 * code for AttributeValueAssertion base class for equality, approximative and less or equal/greater or equal filter
 * 
 * AttributeValueAssertion ::= SEQUENCE { attributeDesc   AttributeDescription (LDAPString), assertionValue     AssertionValue
 * (OCTET STRING) }
 */

abstract /*package scope*/ class AttributeValueFilter extends LdapFilter {

	/**
	 * Raw bytes are kept as they are, so values parsed from the wire are never converted to a
	 * string.
	 */
	private byte[] desc;

	private byte[] value;

	public AttributeValueFilter(String desc, String value) {

		this.setDesc(desc);
		this.setValue(value);
	}

	protected AttributeValueFilter(Asn1Tagged taggedFilter) throws LdapException {

		try {

			// Tag 16 is the ASN.1 SEQUENCE; any failure here, including a wrong element type or
			// too few elements, is reported as an LdapException.
			Asn1Sequence sequence = (Asn1Sequence) taggedFilter.getObject(16);
			this.desc = ((Asn1OctetString) sequence.get(0)).getBytes();
			this.value = ((Asn1OctetString) sequence.get(1)).getBytes();

		} catch (Exception oops) {

			throw new LdapException("Attribute description and value in an LDAP filter cannot be parsed: "
					+ oops.getMessage());
		}
	}

	public void setDesc(String s) {

		try {

			// UTF-8 is always present in the JVM, so the catch below only turns the checked
			// exception into an unchecked one.
			this.desc = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException oops) {

			throw new IllegalStateException("UTF-8 not supported in LDAPFilterAttrValAssert.setDesc: "
					+ oops.getMessage());
		}
	}

	public void setValue(String s) {

		try {

			this.value = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException oops) {

			throw new IllegalStateException("UTF-8 not supported in LDAPFilterAttrValAssert.setValue: "
					+ oops.getMessage());
		}
	}

	/**
	 * Returns the filter grammar's choice number, for example 3 for equality, which becomes the
	 * tag in encodeFilter.
	 */
	protected abstract int getFilterType();

	@Override
	protected Asn1Tagged encodeFilter() {

		Asn1Sequence seq = new Asn1Sequence(true);
		seq.add(new Asn1OctetString(this.desc));
		seq.add(new Asn1OctetString(this.value));
		return new Asn1Tagged(seq, this.getFilterType(), false, true, true);
	}

} // end class
