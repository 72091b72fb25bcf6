package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser des Typs Hypercom.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */
public final class HypercomReader extends AbstractCtApiReader implements
		SecureKeypadCapable, DisplayCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Hypercom.
	 * </p>
	 * </br> Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected HypercomReader(ApduChannel transceiver, CtApi ctApi, int port)
			throws SeltaToException {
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
		// There is no space between Port and the number, e.g. port 2 gives "CT-API Port2
		// Hypercom".
		return "CT-API Port" + getPort() + " "
				+ "Hypercom";
	}
}
