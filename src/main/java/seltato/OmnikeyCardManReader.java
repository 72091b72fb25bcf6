package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser vom Typ Omnikey CardMan.
 * </p>
 * </p> Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit
 * dem Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */
public final class OmnikeyCardManReader extends AbstractCtApiReader implements
		SecureKeypadCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Omnikey CardMan.
	 * </p>
	 * </br> Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected OmnikeyCardManReader(ApduChannel transceiver, CtApi ctApi,
			int port) throws SeltaToException {
		// The superclass constructor opens the connection. Since this class is not DisplayCapable,
		// getAtr shows no greeting.
		super(transceiver, ctApi, port);
	}

	/**
	 * @see SecureKeypadCapable#hasSecureKeypad()
	 */
	public boolean hasSecureKeypad() {
		// The answer depends on whether the session reports the 'P' flag, so it can differ between
		// devices.
		return hasFlag((byte) 'P');
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		// There is no space between Port and the number, e.g. port 1 gives "CT-API Port1 Omnikey
		// CardMan".
		return "CT-API Port" + getPort() + " "
				+ "Omnikey CardMan";
	}
}
