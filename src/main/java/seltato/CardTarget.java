package seltato;

/**
 * A software key used instead of a card: a PKCS#8 key with its certificate,
 * or a PKCS#12 container holding both.
 */
public class CardTarget {

	private final byte[] key;

	private final byte[] certificate;

	/**
	 * @param key
	 *            the PKCS#8 key or the PKCS#12 container
	 * @param certificate
	 *            the DER certificate of a PKCS#8 key, null for a container
	 */
	public CardTarget(byte[] key, byte[] certificate) {
		this.key = key;
		this.certificate = certificate;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getCertificate() {
		return certificate;
	}
}
