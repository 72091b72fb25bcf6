package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser des Typs Chipdrive Desktop Pro.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung
 * mit dem Kartenleser herzustellen.
 *  
 * @see welroren.smartcard.ctapi.CtApi
 */

public final class ScmChipdriveDesktopReader extends AbstractCtApiReader {
	
	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Chipdrive Desktop Pro.
	 * </p>
	 * </br> 
	 * Versucht ein Objekt mit dem Kartenleser zu 
	 * initialisieren.
	 * @throws SeltaToException Fehler beim Verbindungsaufbau
	 */
	public ScmChipdriveDesktopReader(ApduChannel transceiver, CtApi ctApi, int port) throws SeltaToException {
		// The class is neither SecureKeypadCapable nor DisplayCapable, so getAtr skips the
		// greeting and only selects the slot.
		super(transceiver, ctApi, port);
	}
	

	/**
	 * @see CtApiReader#getDescription()
	 */	
	@Override
	public String getDescription() {
		// There is no space between Port and the number, e.g. port 1 gives "CT-API Port1 SCM
		// Chipdrive desktop pro".
		return "CT-API Port" + getPort() + " " + "SCM Chipdrive desktop pro";
	}
}
