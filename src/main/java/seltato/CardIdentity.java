package seltato;

/**
 * Receives the progress of a lengthy card operation.
 */
public interface CardIdentity {

	/**
	 * @param percent progress from 0 to 100
	 */
	void setProgress(int percent);
}
