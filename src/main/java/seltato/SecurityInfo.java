package seltato;

import java.text.ParseException;

/**
 * One entry of EF.CardAccess or EF.CardSecurity (TR-03110):
 * SEQUENCE { protocol OBJECT IDENTIFIER, requiredData ANY, optionalData ANY OPTIONAL }.
 */
public class SecurityInfo {

	private final Asn1ObjectIdentifier protocol;

	private final Asn1Object optionalData;

	SecurityInfo(Asn1Object info) throws ParseException {
		if (!(info instanceof Asn1Sequence) || ((Asn1Sequence) info).size() < 2
				|| !(((Asn1Sequence) info).get(0) instanceof Asn1ObjectIdentifier)) {
			throw new ParseException("A SecurityInfo is no SEQUENCE of a protocol and its data.", 0);
		}
		final Asn1Sequence seq = (Asn1Sequence) info;
		protocol = (Asn1ObjectIdentifier) seq.get(0);
		optionalData = seq.size() > 2 ? seq.get(2) : null;
	}

	/**
	 * @return true if the entry is about the protocol with these OID value bytes
	 */
	boolean isProtocol(byte[] oid) {
		return protocol.isEqual(oid);
	}

	/**
	 * @return the optional data, e.g. the parameter id of a PACEInfo; null if absent
	 */
	Asn1Object getOptionalData() {
		return optionalData;
	}
}
