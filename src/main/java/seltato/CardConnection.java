package seltato;

/**
 * Connection to the card in one slot of a card reader.
 */
public class CardConnection {

	private final CardReader reader;

	private final byte slot;

	/**
	 * @param reader
	 *            the connected card reader
	 * @param slot
	 *            the slot of the card, 1 for the first
	 */
	public CardConnection(CardReader reader, byte slot) {
		this.reader = reader;
		this.slot = slot;
	}

	public CardReader getReader() {
		return reader;
	}

	public byte getSlot() {
		return slot;
	}

	/**
	 * Sends an APDU to the card.
	 *
	 * @param apdu
	 *            the command
	 * @return the response data followed by SW1 SW2
	 * @throws SeltaToException
	 *             the transmission failed
	 */
	public byte[] transmit(byte[] apdu) throws SeltaToException {
		return reader.transmit(apdu);
	}

	/**
	 * Reads the Starcos image ID with the proprietary GET DATA command 80 CA 01 00.
	 *
	 * @return the 4-byte image ID
	 * @throws SeltaToException
	 *             the card does not tell its image ID
	 */
	public byte[] readImageId() throws SeltaToException {
		final byte[] rsp = transmit(new byte[] { (byte) 0x80, (byte) 0xCA, 0x01, 0x00, 0x04 });
		if (rsp.length != 6 || rsp[4] != (byte) 0x90 || rsp[5] != 0x00) {
			throw new SeltaToException("The card did not return an image ID: " + HexUtil.toHex(rsp));
		}
		final byte[] id = new byte[4];
		System.arraycopy(rsp, 0, id, 0, 4);
		return id;
	}
}
