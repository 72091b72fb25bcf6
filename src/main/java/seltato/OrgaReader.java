package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser vom Typ Orga.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */

public final class OrgaReader extends AbstractCtApiReader implements
		SecureKeypadCapable, DisplayCapable {

	/**
	 * The superclass slot field is private, so this copy exists only for getDescription.
	 */
	private byte slot = 1;

	/**
	 * Konstruktor für Kartenleser vom Typ Orga.
	 * 
	 * Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected OrgaReader(ApduChannel transceiver, CtApi ctApi, int port,
			byte slot) throws SeltaToException {
		// The slot goes to the superclass so the session and connection use it.
		super(transceiver, ctApi, port, slot);
		// This must run after super(), because the field initializer setting 1 runs when super()
		// returns.
		this.slot = slot;
	}

	/**
	 * @see SecureKeypadCapable#hasSecureKeypad()
	 */
	public boolean hasSecureKeypad() {
		return true;
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		// For example, port 1 and slot 2 give "CT-API Port1 Slot2 Orga".
		return "CT-API Port" + getPort() + " Slot"
				+ slot + " " + "Orga";
	}
}
