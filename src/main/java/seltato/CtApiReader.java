package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * Kartenleser, der über die CT-API angesprochen wird. Er führt weder PACE noch
 * die eID- oder eSign-Funktion selbst aus.
 */
public abstract class CtApiReader extends CardReader {

	private final CtApi ctApi;

	private final int ctn;

	private final int port;

	/**
	 * Öffnet das Kartenterminal des Kanals an dem Port.
	 *
	 * @param transceiver Kanal zum Kartenterminal
	 * @param ctApi       Referenz auf die Bibliothek
	 * @param port        Port, an dem der Leser verfügbar gemacht wurde
	 * @throws SeltaToException CT_init ist fehlgeschlagen
	 */
	protected CtApiReader(ApduChannel transceiver, CtApi ctApi, int port) throws SeltaToException {
		this.ctApi = ctApi;
		this.ctn = transceiver.getTerminalNumber();
		this.port = port;
		int rc = ctApi.CT_init(ctn, port);
		if (rc != CtApi.OK) {
			throw new SeltaToException("CT_init for port " + port + " failed: " + rc);
		}
	}

	public abstract boolean connect() throws SeltaToException;

	/**
	 * Schließt das Kartenterminal.
	 */
	public void disconnect() {
		ctApi.CT_close(ctn);
	}

	/**
	 * Sendet ein Kommando, in das der Leser die am Leser eingegebene PIN einfügt.
	 */
	public abstract byte[] transmitSecure(byte[] apdu, int slot, byte remoteAddress, int imin, int imax,
			PinVerifyParameters ctVerify) throws SeltaToException;

	public abstract String getFirmwareVersion();

	/**
	 * @return "CT-API Port&lt;n&gt; &lt;Modell&gt;"
	 */
	public abstract String getDescription();

	/**
	 * @return Port, an dem der Leser verfügbar gemacht wurde
	 */
	public int getPort() {
		return port;
	}
}
