package seltato;

import java.awt.Window;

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

	/**
	 * @return the configuration, with the PKCS#11 module of the token
	 */
	AuthConfig getConfig();

	/**
	 * @return the factory of the PIN dialogs for card readers without keypad
	 *         and for the token
	 */
	DialogFactory getDialogFactory();

	/**
	 * @return the window the dialogs belong to, null if there is none
	 */
	Window getParentWindow();
}
