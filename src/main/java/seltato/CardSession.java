package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sitzung mit einem CT-API Kartenterminal nach CT-BCS: Reset, ATR, Status,
 * Display, Bestätigung und PIN-Eingabe am Leser sowie Kommandos an die Chipkarte
 * im gewählten Slot.
 */
class CardSession {

	/** Funktionseinheit Display */
	private static final byte DISPLAY = 0x40;

	/** Funktionseinheit Tastatur */
	private static final byte KEYBOARD = 0x50;

	private final ApduChannel transceiver;

	/** Funktionseinheit der Chipkarte, 1 für den ersten Slot */
	private final byte slot;

	/** Zieladresse der Kommandos an die Chipkarte */
	private byte dad = 0;

	/** Funktionseinheiten des Terminals, z.B. 'P' (0x50) für die Tastatur */
	private byte[] units = new byte[0];

	/**
	 * @param transceiver Kanal zum Kartenterminal
	 * @param slot        Slot der Chipkarte
	 */
	CardSession(ApduChannel transceiver, byte slot) {
		this.transceiver = transceiver;
		this.slot = slot;
	}

	/**
	 * Setzt die Chipkarte im Slot zurück.
	 *
	 * @return Reset erfolgreich
	 * @throws SeltaToException Kommunikationsfehler
	 */
	boolean connect() throws SeltaToException {
		return connect(slot);
	}

	/**
	 * RESET CT für eine Funktionseinheit und Lesen der Funktionseinheiten des
	 * Terminals.
	 *
	 * @param unit 0 für das Terminal selbst, sonst der Slot
	 * @return Reset erfolgreich
	 * @throws SeltaToException Kommunikationsfehler
	 */
	boolean connect(byte unit) throws SeltaToException {
		byte[] rsp = transceiver.transmit(new byte[] { 0x20, 0x11, unit, 0x00, 0x00 }, ApduChannel.CT);
		try {
			units = readStatus(0x81);
		} catch (SeltaToException e) {
			Logger.log("Card terminal reports no functional units: " + e.getMessage());
		}
		return rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90;
	}

	/**
	 * REQUEST ICC: schaltet die Chipkarte ein.
	 *
	 * @return ATR der Chipkarte
	 * @throws SeltaToException keine Karte oder Kommunikationsfehler
	 */
	byte[] readAtr() throws SeltaToException {
		byte[] rsp = transceiver.transmit(new byte[] { 0x20, 0x12, slot, 0x01, 0x00 }, ApduChannel.CT);
		if (rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90) {
			throw new SeltaToException("No card in slot " + slot + ": " + HexUtil.toHex(rsp));
		}
		return Arrays.copyOf(rsp, rsp.length - 2);
	}

	/**
	 * Wählt den Slot, an dessen Chipkarte die folgenden Kommandos gehen.
	 *
	 * @param slot 1 bis 14
	 * @throws SeltaToException ungültiger Slot
	 */
	void selectSlot(byte slot) throws SeltaToException {
		if (slot < 1 || slot > 14) {
			throw new SeltaToException("Invalid card reader slot " + slot);
		}
		// Slot 1 ist ICC1 mit der Adresse 0, die weiteren Slots haben ihre Nummer als Adresse.
		dad = slot == 1 ? 0 : slot;
	}

	/**
	 * EJECT ICC: schaltet die Chipkarte aus.
	 */
	void close() {
		try {
			transceiver.transmit(new byte[] { 0x20, 0x15, slot, 0x00, 0x00 }, ApduChannel.CT);
		} catch (SeltaToException e) {
			Logger.log("Cannot power the card down: " + e.getMessage());
		}
	}

	/**
	 * @param apdu Kommando an die Chipkarte
	 * @return Antwort einschließlich SW1 SW2
	 * @throws SeltaToException Kommunikationsfehler
	 */
	byte[] transmit(byte[] apdu) throws SeltaToException {
		return transceiver.transmit(apdu, dad);
	}

	/**
	 * PERFORM VERIFICATION: das Terminal fügt die an seiner Tastatur eingegebene
	 * PIN als Format-2-Block in das Kommando ein (an Position 6, dem Datenfeld) und
	 * sendet es an die Chipkarte. Ohne das Flag SECURE geht das Kommando
	 * unverändert an die Chipkarte. CT-BCS überträgt keine PIN-Längen: die prüft
	 * das Terminal selbst.
	 *
	 * @return Antwort der Chipkarte
	 * @throws SeltaToException Status 602 bei Abbruch (64 01) oder
	 *         Zeitüberschreitung (64 00) am Terminal
	 */
	byte[] transmitSecure(byte[] apdu, int slot, byte remoteAddress, int imin, int imax, byte flags)
			throws SeltaToException {
		if ((flags & ApduFlags.SECURE) == 0) {
			return transceiver.transmit(apdu, dad, remoteAddress);
		}
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(0x20);
		cmd.write(0x18);
		cmd.write(slot);
		cmd.write(0x00);
		cmd.write(apdu.length + 4);
		cmd.write(0x52);
		cmd.write(apdu.length + 2);
		cmd.write(0x02);
		cmd.write(0x06);
		cmd.write(apdu, 0, apdu.length);
		cmd.write(0x00);
		byte[] rsp = transceiver.transmit(cmd.toByteArray(), ApduChannel.CT, remoteAddress);
		if (rsp.length == 2 && rsp[0] == 0x64) {
			throw new SeltaToException(602, "The PIN entry was cancelled at the card reader.");
		}
		return rsp;
	}

	/**
	 * @return Softwareversion aus der Herstellerkennung, "" wenn sie nicht
	 *         lesbar ist
	 */
	String getFirmwareVersion() {
		try {
			String id = getIdentification();
			return id.length() > 10 ? id.substring(10, Math.min(15, id.length())).trim() : "";
		} catch (SeltaToException e) {
			Logger.log("Cannot read the firmware version: " + e.getMessage());
			return "";
		}
	}

	/**
	 * @param flag Funktionseinheit, z.B. 'P' für die Tastatur
	 * @return Das Terminal hat die Funktionseinheit
	 */
	boolean hasFlag(byte flag) {
		for (byte unit : units) {
			if (unit == flag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * OUTPUT: zeigt den Text im Display an.
	 */
	void display(String text) throws SeltaToException {
		byte[] rsp = transceiver.transmit(textCommand(0x17, DISPLAY, 0x00, text), ApduChannel.CT);
		if (rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90) {
			throw new SeltaToException("Cannot show text on the card reader: " + HexUtil.toHex(rsp));
		}
	}

	/**
	 * INPUT: zeigt den Text an und wartet auf OK oder Abbruch an der Tastatur.
	 *
	 * @return Daten der Antwort
	 * @throws SeltaToException Status 602 bei Abbruch oder Zeitüberschreitung
	 */
	String displayAndConfirm(String text) throws SeltaToException {
		byte[] rsp = transceiver.transmit(textCommand(0x16, KEYBOARD, 0x02, text), ApduChannel.CT);
		if (rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90) {
			return new String(rsp, 0, rsp.length - 2, StandardCharsets.ISO_8859_1);
		}
		if (rsp.length >= 2 && rsp[rsp.length - 2] == 0x64) {
			throw new SeltaToException(602, "Not confirmed at the card reader: " + text);
		}
		throw new SeltaToException("Cannot ask for confirmation on the card reader: " + HexUtil.toHex(rsp));
	}

	/**
	 * GET STATUS der Herstellerkennung: Hersteller (5 Zeichen), Typ (5),
	 * Softwareversion (5) und freie Angaben.
	 */
	String getIdentification() throws SeltaToException {
		return new String(readStatus(0x46), StandardCharsets.ISO_8859_1);
	}

	/**
	 * GET STATUS: Wert des Datenobjekts mit dem Tag.
	 */
	private byte[] readStatus(int tag) throws SeltaToException {
		byte[] rsp = transceiver.transmit(new byte[] { 0x20, 0x13, 0x00, (byte) tag, 0x00 }, ApduChannel.CT);
		if (rsp.length < 4 || rsp[rsp.length - 2] != (byte) 0x90 || (rsp[0] & 0xFF) != tag) {
			throw new SeltaToException("GET STATUS " + Integer.toHexString(tag) + " failed: " + HexUtil.toHex(rsp));
		}
		return Arrays.copyOfRange(rsp, 2, Math.min(rsp.length - 2, 2 + (rsp[1] & 0xFF)));
	}

	/**
	 * Kommando mit dem Text als Datenobjekt 50.
	 */
	private static byte[] textCommand(int ins, byte unit, int p2, String text) {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(0x20);
		cmd.write(ins);
		cmd.write(unit);
		cmd.write(p2);
		cmd.write(t.length + 2);
		cmd.write(0x50);
		cmd.write(t.length);
		cmd.write(t, 0, t.length);
		return cmd.toByteArray();
	}
}
