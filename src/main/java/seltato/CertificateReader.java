package seltato;

/**
 * A card with certificates whose keys are unlocked by a PIN.
 */
public interface CertificateReader {

	/**
	 * Verifies the PIN.
	 *
	 * @param pin
	 *            the PIN digits
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             status 603 for a wrong or blocked PIN
	 */
	void verifyPin(byte[] pin) throws CardStatusException, SeltaToException;

	/**
	 * Changes the PIN.
	 *
	 * @param oldPin
	 *            the current PIN
	 * @param newPin
	 *            the new PIN
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             status 603 for a wrong current PIN
	 */
	void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, SeltaToException;
}
