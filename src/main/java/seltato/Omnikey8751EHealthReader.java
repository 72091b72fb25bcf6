package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser vom Typ Omnikey 8751 eHealth.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */

public final class Omnikey8751EHealthReader extends AbstractCtApiReader
		implements SecureKeypadCapable, DisplayCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Omnikey 8751 eHealth.
	 * </p>
	 * Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected Omnikey8751EHealthReader(ApduChannel transceiver, CtApi ctApi,
			int port) throws SeltaToException {
		// The superclass constructor opens the connection; any failure there aborts construction
		// with SeltaToException.
		super(transceiver, ctApi, port);
	}

	/**
	 * @see SecureKeypadCapable#hasSecureKeypad()
	 */
	public boolean hasSecureKeypad() {
		// Always reports a keypad, independent of the flags reported by the session.
		return true;
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		// There is no space between Port and the number, e.g. port 2 gives "CT-API Port2 Omnikey
		// 8751 eHealth".
		return "CT-API Port" + getPort() + " "
				+ "Omnikey 8751 eHealth";
	}
}
