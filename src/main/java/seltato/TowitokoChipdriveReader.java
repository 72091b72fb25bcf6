package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser des Typs SCM TOWITOKO Chipdrive.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */
public final class TowitokoChipdriveReader extends AbstractCtApiReader {

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ SCM TOWITOKO Chipdrive.
	 * </p>
	 * </br> Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	public TowitokoChipdriveReader(ApduChannel transceiver, CtApi ctApi, int port)
			throws SeltaToException {
		// The superclass constructor already calls the connect() override below.
		super(transceiver, ctApi, port);
	}

	/**
	 * Baut die Verbindung mit dem Parameter 0 auf.
	 * 
	 * @throws SeltaToException
	 */
	@Override
	public synchronized boolean connect() throws SeltaToException {
		// This also runs from the superclass constructor, before this class is initialized, so it
		// may only use the session, which is set before that call.
		return getSession().connect((byte) 0);
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		// There is no space between Port and the number, e.g. port 1 gives "CT-API Port1 Towitoko
		// Chipdrive".
		return "CT-API Port" + getPort() + " "
				+ "Towitoko Chipdrive";
	}
}
