package seltato;

import java.text.ParseException;

/**
 * The data of a GENERAL AUTHENTICATE response: 7C L { data objects }.
 */
public class AuthResponse {

	/** The response data objects; bit i of the mask allows TAGS[i]. */
	private static final int[] TAGS = { 0x80, 0x82, 0x84, 0x86, 0x87, 0x88, 0x81 };

	private final byte[][] values = new byte[TAGS.length][];

	/**
	 * @param rsp
	 *            the response without SW1 SW2
	 * @param expectedDos
	 *            the data objects allowed: 1 = 80, 2 = 82, 4 = 84, 8 = 86, 16 = 87, 32 = 88, 64 = 81
	 * @throws ParseException
	 *             the response is no dynamic authentication data or holds another data object
	 */
	public AuthResponse(byte[] rsp, int expectedDos) throws ParseException {
		try {
			final TlvNode data = new TlvNode(rsp);
			if (0x7C != data.getTag() || null != data.getRemainder()) {
				throw new ParseException("The response is no dynamic authentication data.", 0);
			}
			byte[] rest = data.getValue().length > 0 ? data.getValue() : null;
			while (null != rest) {
				final TlvNode node = new TlvNode(rest);
				int i = TAGS.length - 1;
				while (i >= 0 && TAGS[i] != node.getTag()) {
					i--;
				}
				if (i < 0 || 0 == (expectedDos & (1 << i))) {
					throw new ParseException("Unexpected data object " + Integer.toHexString(node.getTag())
						+ " in the response.", 0);
				}
				values[i] = node.getValue();
				rest = node.getRemainder();
			}
		} catch (IllegalArgumentException e) {
			throw new ParseException("Malformed response: " + e.getMessage(), 0);
		}
	}

	/** @return DO 80, the encrypted PACE nonce */
	public byte[] getEncryptedNonce() {
		return values[0];
	}

	/** @return DO 82, the card's mapping key in PACE, the authentication token in chip authentication */
	public byte[] getMappingData() {
		return values[1];
	}

	/** @return DO 84, the card's ephemeral PACE key */
	public byte[] getEphemeralPublicKey() {
		return values[2];
	}

	/** @return DO 86, the card's PACE authentication token */
	public byte[] getAuthToken() {
		return values[3];
	}

	/** @return DO 87, the most recent certification authority reference */
	public byte[] getAuthReference() {
		return values[4];
	}

	/** @return DO 88, the previous certification authority reference */
	public byte[] getPreviousAuthReference() {
		return values[5];
	}

	/** @return DO 81, the nonce of chip authentication */
	public byte[] getChipAuthToken() {
		return values[6];
	}
}
