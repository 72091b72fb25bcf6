package seltato;

/**
 * Receives the progress messages of opening a card in a card reader.
 */
public interface CardReaderSpec {

	/**
	 * @param message
	 *            what is being done
	 */
	void reportProgress(String message);
}
