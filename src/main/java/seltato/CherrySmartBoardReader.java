package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser vom Typ Cherry SmartBoard.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */

public final class CherrySmartBoardReader extends AbstractCtApiReader implements
		SecureKeypadCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Cherry SmartBoard.
	 * </p>
	 * Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected CherrySmartBoardReader(ApduChannel transceiver, CtApi ctApi,
			int port) throws SeltaToException {
		// The superclass constructor opens the connection. Since this class is not DisplayCapable,
		// getAtr shows no greeting.
		super(transceiver, ctApi, port);
	}

	/**
	 * @return immer true
	 */
	public boolean hasSecureKeypad() {
		// The value is fixed, independent of the flags reported by the session.
		return true;
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		// There is no space between Port and the number, e.g. port 1 gives "CT-API Port1 Cherry
		// SmartBoard".
		return "CT-API Port" + getPort() + " "
				+ "Cherry SmartBoard";
	}
}
