package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser des Typs Chipdrive Pinpad.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */

public final class ScmChipdrivePinpadReader extends AbstractCtApiReader
		implements SecureKeypadCapable {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Chipdrive Pinpad.
	 * </p>
	 * Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau oder nicht unterstützte
	 *             Firmware 4.15
	 */
	protected ScmChipdrivePinpadReader(ApduChannel transceiver, CtApi ctApi,
			int port) throws SeltaToException {
		// The connection must be open before the firmware version can be read below.
		super(transceiver, ctApi, port);

		// This is a substring match, so any version string that contains "4.15" anywhere is
		// rejected after the connection has already been made.
		if (getFirmwareVersion().indexOf("4.15") >= 0) {
			throw new SeltaToException(
					"Card reader firmware 4.15 is not supported. "
							+ "Please update the firmware.");
		}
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
		// There is no space between Port and the number, e.g. port 1 gives "CT-API Port1 SCM
		// Chipdrive Pinpad".
		return "CT-API Port" + getPort() + " "
				+ "SCM Chipdrive Pinpad";
	}
}
