package seltato;

/**
 * Signature card that allows several qualified signatures for a single PIN
 * entry.
 */
public class MultiSignatureCard extends SignatureCard implements MultiSignable {
	/** The max signatures. */
	private int maxSignatures;
	/** The signatures used. */
	private int signaturesUsed = 0;

	/**
	 * Use the key pair to compute multiple digital signatures for a single PIN
	 * entry.
	 *
	 * @param conn
	 *            the conn
	 * @param maxSigs
	 *            the max sigs
	 * @param multiSignature
	 *            the multi signature
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected MultiSignatureCard(CardConnection conn, int maxSigs, boolean multiSignature) throws CardStatusException,
			SeltaToException {
		// The superclass constructor selects applications and reads card data again. From create,
		// maxSigs is at least 2.
		super(conn, multiSignature);
		this.maxSignatures = maxSigs;
	}

	/** {@inheritDoc} */
	@Override
	public String getCardName() {
		return super.getCardName() + " multi";
	}

	/**
	 * Verify pin and reset the signature counter.
	 *
	 * @param pinBytes
	 *            the pin bytes
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	@Override
	public void verifyPin(byte[] pinBytes) throws CardStatusException, SeltaToException {
		// The counter is reset before verification, so it is 0 even when verification then throws.
		signaturesUsed = 0;
		super.verifyPin(pinBytes);
	}

	/**
	 * Verify pin secret and reset the signature counter.
	 *
	 * @param pin
	 *            the pin
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	@Override
	public void verifyPinSecret(PinCode pin) throws CardStatusException, SeltaToException {
		// This is the same ordering as verifyPin: the reset happens even if verification fails.
		signaturesUsed = 0;
		super.verifyPinSecret(pin);
	}

	/**
	 * Sign apdu, as long as the number of signatures per PIN entry is not
	 * exhausted.
	 *
	 * @param tbssha1
	 *            the tbssha1
	 * @param tbssha2
	 *            the tbssha2
	 * @param sigcmd
	 *            the sigcmd
	 * @param use1
	 *            the use1
	 * @return the byte[]
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	@Override
	protected byte[] signApdu(byte[] tbssha1, byte[] tbssha2, int sigcmd, boolean use1) throws CardStatusException,
			SeltaToException {
		// The budget is checked before any APDU is sent. With a maximum of 3, the fourth call
		// throws without contacting the card.
		if (signaturesUsed >= maxSignatures) {
			throw new SeltaToException(Messages.get(12000014, "" + maxSignatures));
		}
		// The count goes up before signing, so a signature the card rejects still uses one slot.
		signaturesUsed++;
		return super.signApdu(tbssha1, tbssha2, sigcmd, use1);
	}

	/**
	 * Gets the number of signatures left for the current PIN entry.
	 *
	 * @return the remaining signatures
	 */
	public int getRemainingSignatures() {
		// This never goes below 0, because signApdu stops at the maximum.
		return maxSignatures - signaturesUsed;
	}
}
