package seltato;

/**
 * An AES key, e.g. one derived for PACE or secure messaging.
 */
public class CipherKey {

	private final byte[] key;

	/**
	 * @param key
	 *            the key bytes (16 for AES-128)
	 */
	public CipherKey(byte[] key) {
		this.key = key;
	}

	/**
	 * @return the key length in bytes
	 */
	public int getLength() {
		return key.length;
	}

	byte[] getBytes() {
		return key;
	}
}
