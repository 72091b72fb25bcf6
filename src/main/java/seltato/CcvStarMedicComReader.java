package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser vom Typ CCV Star Medic COM.
 * </p>
 * <p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * </p>
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */

public final class CcvStarMedicComReader extends AbstractCtApiReader implements
		SecureKeypadCapable, DisplayCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ CCV Star Medic COM.
	 * </p>
	 * Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected CcvStarMedicComReader(ApduChannel transceiver, CtApi ctApi,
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
		// There is no space between Port and the number, e.g. port 3 gives "CT-API Port3 CCV Card
		// Star Medic 2 COM".
		return "CT-API Port" + getPort() + " "
				+ "CCV Card Star Medic 2 COM";
	}
}
