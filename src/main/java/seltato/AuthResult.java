package seltato;

/**
 * The result of PACE: the card's identifier ID_PICC, EF.CardAccess, the keys for secure messaging
 * and the certification authority references the card named.
 */
public class AuthResult {

	private final byte[] idPicc;

	private final byte[] cardAccess;

	private final CipherKey encryptionKey;

	private final CipherKey macKey;

	/**
	 * @param idPicc
	 *            ID_PICC, the x-coordinate of the card's ephemeral PACE key
	 * @param cardAccess
	 *            the content of EF.CardAccess
	 * @param encryptionKey
	 *            K_enc
	 * @param macKey
	 *            K_mac
	 * @param car
	 *            the most recent trusted CVCA reference (DO 87), may be null
	 * @param previousCar
	 *            the previous one (DO 88), may be null
	 */
	public AuthResult(byte[] idPicc, byte[] cardAccess, CipherKey encryptionKey, CipherKey macKey, byte[] car,
		byte[] previousCar) {
		this.idPicc = idPicc;
		this.cardAccess = cardAccess;
		this.encryptionKey = encryptionKey;
		this.macKey = macKey;
	}

	/**
	 * @return ID_PICC, which SecRouter uses as the session id
	 */
	public byte[] getEphemeralPublicKey() {
		return idPicc;
	}

	public byte[] getCardAccess() {
		return cardAccess;
	}

	public CipherKey getEncryptionKey() {
		return encryptionKey;
	}

	public CipherKey getMacKey() {
		return macKey;
	}
}
