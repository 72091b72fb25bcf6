package seltato;

import java.text.ParseException;

/**
 * The content of EF.CardAccess: a SET OF SecurityInfo, of which the PACEInfo for
 * PACE-ECDH-GM-AES-CBC-CMAC-128 names the standardized domain parameters PACE runs on.
 */
public class CardAccess {

	/** The curves of the standardized domain parameter ids 8 to 18 (TR-03110 part 3). */
	private static final String[] CURVES = { "secp192r1", "brainpoolP192r1", "secp224r1", "brainpoolP224r1",
		"secp256r1", "brainpoolP256r1", "brainpoolP320r1", "secp384r1", "brainpoolP384r1", "brainpoolP512r1",
		"secp521r1" };

	private final int parameterId;

	private EcDomain mapDomain;

	private EcDomain chipDomain;

	/**
	 * @param encoded
	 *            the content of EF.CardAccess
	 * @throws ParseException
	 *             it is no SET OF SecurityInfo or has no PACEInfo with a parameter id
	 */
	public CardAccess(byte[] encoded) throws ParseException {
		final Asn1Object infos = Asn1Reader.read(encoded);
		if (!(infos instanceof Asn1Sequence)) {
			throw new ParseException("EF.CardAccess holds no SET OF SecurityInfo.", 0);
		}
		int id = -1;
		for (int i = 0; i < ((Asn1Sequence) infos).size() && id < 0; i++) {
			final SecurityInfo info = new SecurityInfo(((Asn1Sequence) infos).get(i));
			if (info.isProtocol(Asn1ObjectIdentifier.PACE_PROTOCOL) && info.getOptionalData() instanceof Asn1Integer) {
				id = ((Asn1Integer) info.getOptionalData()).getValue().intValue();
			}
		}
		if (id < 0) {
			throw new ParseException("EF.CardAccess has no PACEInfo for PACE-ECDH-GM-AES-CBC-CMAC-128.", 0);
		}
		parameterId = id;
	}

	/**
	 * @return the domain parameters for the mapping step of PACE
	 * @throws ParseException
	 *             the parameter id names no known curve
	 */
	public EcDomain getMapDomain() throws ParseException {
		if (null == mapDomain) {
			mapDomain = createDomain();
		}
		return mapDomain;
	}

	/**
	 * @return a separate copy of the domain parameters, whose generator PACE replaces by the
	 *         mapped one
	 * @throws ParseException
	 *             the parameter id names no known curve
	 */
	public EcDomain getChipDomain() throws ParseException {
		if (null == chipDomain) {
			chipDomain = createDomain();
		}
		return chipDomain;
	}

	private EcDomain createDomain() throws ParseException {
		if (parameterId < 8 || parameterId >= 8 + CURVES.length) {
			throw new ParseException("Unsupported PACE domain parameter id " + parameterId + ".", 0);
		}
		return new EcDomain(CURVES[parameterId - 8]);
	}
}
