/*
 * Holds an LDAP extended request as an OID string and an optional value, both decoded from and
 * encoded to UTF-8 octet strings. Instances are built by parsing a received protocolOp sequence.
 * encodeOp writes them under application tag 23, the same number LdapMessage.read maps to this
 * class.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ExtendedRequest extends LdapMessage {

	private String oid;

	private String value;

	{

		this.oid = null;
		this.value = null;
	}

	public ExtendedRequest(int messageId, Asn1Sequence protocolOp)
			throws LdapException {

		super(messageId);
		this.parse(protocolOp);
	}

	public void parse(Asn1Sequence protocolOp) throws LdapException {

		try {

			this.oid = new String(((Asn1OctetString) protocolOp.get(0))
					.getBytes(), "UTF-8");
			// The value is only taken when the sequence has exactly two elements; in every other
			// case it stays null.
			if (protocolOp.size() == 2) {

				this.value = new String(((Asn1OctetString) protocolOp.get(1))
						.getBytes(), "UTF-8");
			}
		} catch (IOException oops) {

			throw new LdapException("Fehler beim Empfangen der Anforderung: "
					+ oops);
		}
	}

	@Override
	protected Asn1Tagged encodeOp() throws LdapException {

		try {

			Asn1Sequence seq = new Asn1Sequence(true);
			seq.add(new Asn1OctetString(this.oid.getBytes("UTF-8")));
			// A null value is omitted from the encoding, so a request parsed without a value is
			// written back with only its OID.
			if (this.value != null) {

				seq.add(new Asn1OctetString(this.value.getBytes("UTF-8")));
			}
			return new Asn1Tagged(seq, 23, true, false, true);
		} catch (UnsupportedEncodingException oops) {

			throw new IllegalStateException("JVM does not know UTF-8: "
					+ oops.getMessage());
		}
	}

} // end class
