package seltato;

/**
 * A card that tells its name and the state of its PIN retry counter.
 */
public interface CardInfo {

	int getMaxRetries();

	int getRetriesLeft() throws SeltaToException;

	String getCardName();
}
