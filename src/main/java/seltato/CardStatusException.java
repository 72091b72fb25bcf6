package seltato;

/**
 * A card answered a command with an unexpected status word.
 */
public class CardStatusException extends SeltaToException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param sw1
	 *            the first status byte
	 * @param sw2
	 *            the second status byte
	 * @param message
	 *            what failed
	 */
	public CardStatusException(byte sw1, byte sw2, String message) {
		super(message + " (SW " + HexUtil.toHex(new byte[] { sw1, sw2 }) + ")");
	}
}
