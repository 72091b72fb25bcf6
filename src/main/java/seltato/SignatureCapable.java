package seltato;

/**
 * A card that creates qualified signatures with a signature PIN and
 * authentication signatures.
 */
public interface SignatureCapable {

	/**
	 * Verifies the PIN and signs the hash.
	 *
	 * @param tbs1
	 *            hash sent if singleHash is true
	 * @param tbs2
	 *            hash sent if singleHash is false
	 * @param singleHash
	 *            which hash is sent
	 * @param pin
	 *            the PIN digits
	 * @return the signature
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	byte[] signDataChecked(byte[] tbs1, byte[] tbs2, boolean singleHash, byte[] pin) throws CardStatusException,
			SeltaToException;

	/**
	 * Verifies the PIN, entered at the reader or asked for by the PIN code, and
	 * signs the hash.
	 *
	 * @return the signature
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	byte[] signDataWithSecret(byte[] tbs1, byte[] tbs2, boolean singleHash, PinCode pin) throws CardStatusException,
			SeltaToException;

	/**
	 * Signs the data with the authentication key.
	 *
	 * @param data
	 *            the data, e.g. a DigestInfo
	 * @return the signature
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	byte[] computeSignature(byte[] data) throws CardStatusException, SeltaToException;

	/**
	 * @return true while the transport PIN has not been replaced by a PIN of the
	 *         holder
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the card cannot tell
	 */
	boolean isTransportPinSet() throws CardStatusException, SeltaToException;
}
