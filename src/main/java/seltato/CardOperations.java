package seltato;

/**
 * The operations of a card with an application that is secured by PIN and secure messaging.
 */
public interface CardOperations {

	/**
	 * Starts an authentication with the card's authentication key over the message.
	 */
	byte[] startAuthentication(byte[] msg, byte[] filter, boolean useCryptCb, byte[] pin)
		throws CardStatusException, SeltaToException;

	/**
	 * @return the signature of the message
	 */
	byte[] signData(byte[] message) throws CardStatusException, SeltaToException;

	/**
	 * @return the authentication certificate (DER), null if the card has none
	 */
	byte[] getAuthenticationCertificate() throws CardStatusException, SeltaToException;

	/**
	 * Writes a certificate (DER) to the card.
	 */
	void setCertificate(byte[] der) throws CardStatusException, SeltaToException;

	/**
	 * Has the card verify a certificate (BER).
	 */
	void verifyCertificate(byte[] ber) throws CardStatusException, SeltaToException;

	/**
	 * @return true if the card needs the PIN of a terminal
	 */
	boolean needsTerminalPin();

	/**
	 * @return the plain text of the cipher text
	 */
	byte[] decryptData(byte[] cipher) throws CardStatusException, SeltaToException;

	/**
	 * Replaces the old secret by the new one.
	 */
	void setPin(byte[] oldSecret, byte[] newSecret) throws CardStatusException, SeltaToException;

	/**
	 * @return the name of the card's secret, e.g. PIN
	 */
	String getCredentialName();

	int getPukMinLength();

	int getPukMaxLength();

	/**
	 * @return true if the secret is entered on the reader's keypad
	 */
	boolean supportsSecureKeypad() throws SeltaToException;
}
