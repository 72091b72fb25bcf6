package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser des Typs Kobil KAAN.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */
public final class KobilKaanReader extends AbstractCtApiReader implements
		SecureKeypadCapable, DisplayCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Kobil KAAN.
	 * </p>
	 * </br> Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected KobilKaanReader(ApduChannel transceiver, CtApi ctApi, int port)
			throws SeltaToException {
		// The superclass constructor opens the connection; any failure there aborts construction
		// with SeltaToException.
		super(transceiver, ctApi, port);
	}

	/**
	 * @see SecureKeypadCapable#hasSecureKeypad()
	 */
	public boolean hasSecureKeypad() {
		// Unlike most readers, the answer depends on whether the session reports the 'P' flag.
		return hasFlag((byte) 'P');
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		// There is no space between Port and the number, e.g. port 1 gives "CT-API Port1 Kobil
		// Kaan".
		return "CT-API Port" + getPort() + " "
				+ "Kobil Kaan";
	}
}
