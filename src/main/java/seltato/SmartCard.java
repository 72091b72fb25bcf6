package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Base class of the smart cards: sends commands through the card connection
 * and provides the ISO 7816-4 commands the cards share.
 */
public abstract class SmartCard {

	/** The number of random bytes read from the card at a time. */
	private static final int RANDOM_BUFFER_SIZE = 8;

	/** The connection to the card. */
	private final CardConnection connection;

	/** The card number from EF.GDO, null if the card has none. */
	private final byte[] cardNumber;

	/** The authentication certificate, null until it has been read. */
	private CardCertificate authCertificate;

	/**
	 * Creates the card on the connection and reads its card number.
	 *
	 * @param conn
	 *            the conn
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected SmartCard(CardConnection conn) throws CardStatusException, SeltaToException {
		connection = conn;
		cardNumber = readCardNumber();
	}

	/**
	 * Sends an APDU to the card.
	 *
	 * @param apdu
	 *            the command
	 * @return the response data followed by SW1 SW2
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public byte[] sendCommand(byte[] apdu) throws SeltaToException {
		return connection.transmit(apdu);
	}

	/**
	 * Selects the master file.
	 *
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected void selectRootDirectory() throws CardStatusException, SeltaToException {
		data(sendCommand(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00 }), false,
				"Could not select the master file.");
	}

	/**
	 * Selects a file by its file identifier.
	 *
	 * @param fid
	 *            the file identifier (low 16 bits)
	 * @param p1
	 *            the selection mode, e.g. 2 for an EF below the current DF
	 * @param p2
	 *            0x04 to get the FCP, 0x0C for no response data
	 * @return the file size given in the FCP, 0 without FCP
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected int selectFile(int fid, byte p1, byte p2) throws CardStatusException, SeltaToException {
		final byte[] fcp = data(sendCommand(new byte[] { 0x00, (byte) 0xA4, p1, p2, 0x02, (byte) (fid >> 8),
				(byte) fid }), false, "Could not select file " + Integer.toHexString(fid & 0xFFFF) + ".");
		if (fcp.length < 2 || fcp[0] != 0x62) {
			return 0;
		}
		// The size is the data object 80 (or 81) in the FCP template 62.
		TlvNode node = new TlvNode(new TlvNode(fcp).getValue());
		while (node.getTag() != 0x80 && node.getTag() != 0x81) {
			byte[] remaining = node.getRemainder();
			if (remaining == null || remaining.length < 2) {
				return 0;
			}
			node = new TlvNode(remaining);
		}
		return new BigInteger(1, node.getValue()).intValue();
	}

	/**
	 * Reads a record of the current EF.
	 *
	 * @param rec
	 *            the record number
	 * @param len
	 *            the number of bytes, 0 for the whole record
	 * @return the record
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected byte[] readRecord(int rec, int len) throws CardStatusException, SeltaToException {
		return data(sendCommand(new byte[] { 0x00, (byte) 0xB2, (byte) rec, 0x04, (byte) len }), false,
				"Could not read record " + rec + ".");
	}

	/**
	 * Selects an EF by its short file identifier and reads its first bytes.
	 *
	 * @param sfi
	 *            the short file identifier
	 * @param len
	 *            the number of bytes
	 * @param raw
	 *            true to also accept fewer bytes when the file ends before
	 * @return the bytes read
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected byte[] readFileStart(int sfi, int len, boolean raw) throws CardStatusException, SeltaToException {
		return data(sendCommand(new byte[] { 0x00, (byte) 0xB0, (byte) (0x80 | sfi), 0x00, (byte) len }), raw,
				"Could not read the EF with SFI " + sfi + ".");
	}

	/**
	 * Reads bytes of the current EF.
	 *
	 * @param offset
	 *            the offset in the file
	 * @param len
	 *            the number of bytes
	 * @param raw
	 *            true to also accept fewer bytes when the file ends before
	 * @return the bytes read
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected byte[] readBinary(int offset, int len, boolean raw) throws CardStatusException, SeltaToException {
		return data(sendCommand(new byte[] { 0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) len }),
				raw, "Could not read the EF at offset " + offset + ".");
	}

	/**
	 * Fetches the response data the card holds after a 61 xx status.
	 *
	 * @param le
	 *            the number of bytes
	 * @return the response data
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected byte[] getResponse(int le) throws CardStatusException, SeltaToException {
		return data(sendCommand(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, (byte) le }), false,
				"GET RESPONSE failed.");
	}

	/**
	 * Returns the card number read from EF.GDO when the card was opened.
	 *
	 * @return the card number, null if the card has none
	 */
	public byte[] getCardNumber() {
		return cardNumber;
	}

	/**
	 * Formats the PIN as ISO 9564 format 2 PIN block.
	 *
	 * @param pin
	 *            the PIN digits
	 * @return 8 bytes: 0x2L, the digits as BCD, filled with F
	 */
	protected byte[] padPin(byte[] pin) {
		return pinBlock((byte) 0x02, pin);
	}

	/**
	 * Sends a command with a PIN block: on a reader with a keypad the reader
	 * asks for the PIN and fills it in, otherwise the PIN code is asked for and
	 * put into the command here.
	 *
	 * @param apdu
	 *            the command with a PIN block template
	 * @param pinOffset
	 *            the offset of the first PIN digits; the byte before takes the
	 *            format and the length
	 * @param format
	 *            the PIN block format
	 * @param minLen
	 *            the minimum PIN length
	 * @param maxLen
	 *            the maximum PIN length
	 * @param pin
	 *            the PIN source for readers without keypad
	 * @return the response data followed by SW1 SW2
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             status 602 if the PIN entry was cancelled
	 */
	protected byte[] transmitWithPin(byte[] apdu, int pinOffset, byte format, int minLen, int maxLen, PinCode pin)
			throws CardStatusException, SeltaToException {
		final CardReader reader = connection.getReader();
		// the readers with keypad are CT-API readers
		if (reader instanceof SecureKeypadCapable && ((SecureKeypadCapable) reader).hasSecureKeypad()) {
			return ((CtApiReader) reader).transmitSecure(apdu, connection.getSlot(), ApduChannel.HOST, minLen, maxLen,
					null);
		}
		if (pin == null) {
			throw new SeltaToException("The card reader has no keypad and there is no PIN entry.");
		}
		pin.show();
		final byte[] digits = pin.getPin();
		pin.dispose();
		if (digits == null) {
			throw new SeltaToException(602, "The PIN entry was cancelled.");
		}
		if (digits.length < minLen) {
			throw new SeltaToException(1034, Messages.get(13000015) + ": " + minLen);
		}
		if (digits.length > maxLen) {
			throw new SeltaToException(1035, Messages.get(13000016) + ": " + maxLen);
		}
		final byte[] block = pinBlock(format, digits);
		final byte[] command = apdu.clone();
		System.arraycopy(block, 0, command, pinOffset - 1, Math.min(block.length, command.length - pinOffset + 1));
		return sendCommand(command);
	}

	/**
	 * Returns a human readable name of the card type.
	 *
	 * @return the card name
	 */
	public abstract String getCardName();

	/**
	 * @return the minimum PIN length
	 */
	public abstract int getMinPinLength();

	/**
	 * @return the maximum PIN length
	 */
	public abstract int getMaxPinLength();

	/**
	 * @return true once the PIN of the card has been verified; false for a
	 *         card that does not keep track of it
	 */
	public boolean isPinVerified() {
		return false;
	}

	/**
	 * @return the name of the card type and, if the card has one, its card
	 *         number in hex
	 */
	public String getCardInfoText() {
		return null == cardNumber ? getCardName() : getCardName() + " " + HexUtil.toHex(cardNumber);
	}

	/**
	 * @return the subject of the card's authentication certificate, "" if the
	 *         card holds none
	 * @throws SeltaToException
	 *             the certificate cannot be read
	 */
	public String getCardSubject() throws SeltaToException {
		return this instanceof CertificateSource ? getAuthCertificate().getSubject().getName() : "";
	}

	/**
	 * @return the authentication certificate of a {@link CertificateSource},
	 *         read from the card the first time it is asked for
	 * @throws SeltaToException
	 *             the certificate cannot be read
	 */
	CardCertificate getAuthCertificate() throws SeltaToException {
		if (null == authCertificate) {
			try {
				authCertificate = new CardCertificate(((CertificateSource) this).readAuthCertificate());
			} catch (ParseException e) {
				throw new SeltaToException("The authentication certificate cannot be read: " + e.getMessage());
			}
		}
		return authCertificate;
	}

	/**
	 * @return the number of random bytes read from the card at a time
	 */
	int getBufferSize() {
		return RANDOM_BUFFER_SIZE;
	}

	/**
	 * Reads random bytes from the card with GET CHALLENGE.
	 *
	 * @param n
	 *            the number of bytes
	 * @return the random bytes
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	byte[] readRandom(int n) throws CardStatusException, SeltaToException {
		return data(sendCommand(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, (byte) n }), false,
				"GET CHALLENGE failed.");
	}

	/**
	 * Reads the card number, data object 5A in EF.GDO of the master file.
	 *
	 * @return the card number, null if the card has none
	 */
	private byte[] readCardNumber() {
		try {
			data(sendCommand(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00 }), false,
					"Could not select the master file.");
			final TlvNode gdo = new TlvNode(data(sendCommand(new byte[] { 0x00, (byte) 0xB0, (byte) 0x82, 0x00,
					0x00 }), true, "Could not read EF.GDO."));
			return gdo.getTag() == 0x5A ? gdo.getValue() : null;
		} catch (Exception e) {
			Logger.info("The card has no card number: " + e.getMessage());
			return null;
		}
	}

	/**
	 * ISO 9564 PIN block: format and length, the digits as BCD, filled with F
	 * to 8 bytes.
	 */
	private static byte[] pinBlock(byte format, byte[] pin) {
		final byte[] block = { 0, -1, -1, -1, -1, -1, -1, -1 };
		block[0] = (byte) ((format << 4) | (pin.length & 0x0F));
		for (int i = 0; i < pin.length && i < 14; i++) {
			final int digit = pin[i] & 0x0F;
			final int b = 1 + i / 2;
			block[b] = (byte) (i % 2 == 0 ? (digit << 4) | 0x0F : (block[b] & 0xF0) | digit);
		}
		return block;
	}

	/**
	 * Returns the response data if the status is 90 00 (or 62 82, the file
	 * ended early, if accepted).
	 */
	private static byte[] data(byte[] rsp, boolean acceptEndOfFile, String message) throws CardStatusException {
		final byte sw1 = rsp[rsp.length - 2];
		final byte sw2 = rsp[rsp.length - 1];
		if (!(sw1 == (byte) 0x90 && sw2 == 0x00 || acceptEndOfFile && sw1 == 0x62 && sw2 == (byte) 0x82)) {
			throw new CardStatusException(sw1, sw2, message);
		}
		final byte[] data = new byte[rsp.length - 2];
		System.arraycopy(rsp, 0, data, 0, data.length);
		return data;
	}
}
