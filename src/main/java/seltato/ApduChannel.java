package seltato;

import java.util.Arrays;

import welroren.smartcard.ctapi.CtApi;

/**
 * Überträgt Kommandos mit CT_data an ein Ziel eines CT-API Kartenterminals.
 */
public class ApduChannel {

	/** Zieladresse Kartenterminal */
	public static final byte CT = 1;

	/** Quelladresse Host */
	public static final byte HOST = 2;

	/** Größte mögliche Antwort: 65536 Datenbytes und Statuswort */
	private static final int MAX_RESPONSE = 65538;

	private final CtApi ctApi;

	private final int ctn;

	/**
	 * @param ctApi Referenz auf die Bibliothek
	 * @param ctn   Nummer des Kartenterminals
	 */
	public ApduChannel(CtApi ctApi, int ctn) {
		this.ctApi = ctApi;
		this.ctn = ctn;
	}

	/**
	 * @return Nummer des Kartenterminals
	 */
	int getTerminalNumber() {
		return ctn;
	}

	/**
	 * Sendet ein Kommando vom Host an das Ziel.
	 *
	 * @param apdu Kommando
	 * @param dad  Zieladresse: 0 Chipkarte 1, 1 Kartenterminal, 2 bis 14 weitere Chipkarten
	 * @return Antwort einschließlich SW1 SW2
	 * @throws SeltaToException CT_data ist fehlgeschlagen
	 */
	public byte[] transmit(byte[] apdu, byte dad) throws SeltaToException {
		return transmit(apdu, dad, HOST);
	}

	/**
	 * Sendet ein Kommando von der Quelle an das Ziel.
	 *
	 * @param apdu Kommando
	 * @param dad  Zieladresse
	 * @param sad  Quelladresse
	 * @return Antwort einschließlich SW1 SW2
	 * @throws SeltaToException CT_data ist fehlgeschlagen
	 */
	public synchronized byte[] transmit(byte[] apdu, byte dad, byte sad) throws SeltaToException {
		byte[] dadBuf = { dad };
		byte[] sadBuf = { sad };
		int[] lenr = { MAX_RESPONSE };
		byte[] response = new byte[MAX_RESPONSE];
		int rc = ctApi.CT_data(ctn, dadBuf, sadBuf, apdu.length, apdu, lenr, response);
		if (rc != CtApi.OK) {
			throw new SeltaToException("CT_data to address " + dad + " of terminal " + ctn + " failed: " + rc);
		}
		return Arrays.copyOf(response, lenr[0]);
	}
}
