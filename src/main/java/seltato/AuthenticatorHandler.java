package seltato;

/**
 * The session as the card layer sees it: the card manager calls back only
 * through this interface, so it does not depend on the session.
 */
public interface AuthenticatorHandler {

	/**
	 * @return the user's data directory, where the card manager keeps the name
	 *         of the preferred card reader; null if there is none
	 */
	String getDataDirectory();
}
