package seltato;

/**
 * Source of a PIN that is asked for only when a card command needs it, e.g. a
 * PIN dialog.
 */
public interface PinCode {

	/**
	 * Asks for the PIN; returns when it has been entered or the entry was
	 * cancelled.
	 */
	void show();

	/**
	 * Releases the PIN entry.
	 */
	void dispose();

	/**
	 * @return the PIN digits entered, null if the entry was cancelled
	 */
	byte[] getPin();
}
