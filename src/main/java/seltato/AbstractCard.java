package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Base of the cards whose commands are protected by secure messaging after an authentication
 * (ICAO 9303 / TR-03110: AES, CMAC and a send sequence counter). Once it is switched on with
 * {@link #applySecureMessaging(SecureMessagingConfig)}, every command sent through
 * {@link #sendCommand(byte[])} is wrapped and every response checked and unwrapped.
 */
public abstract class AbstractCard extends SmartCard {

	private static final int BLOCK_SIZE = 16;

	private static final int MAC_LENGTH = 8;

	private final CardConnection connection;

	private SecureMessagingConfig secureMessaging;

	private BigInteger sendSequenceCounter;

	/**
	 * @param connection
	 *            the connection to the card
	 * @param efP1
	 *            P1 of the card type's SELECT of an EF (02)
	 * @param dfP1
	 *            P1 of its SELECT of a DF by name (04)
	 * @param noDataP2
	 *            P2 of its SELECT without response data (0C); the card classes send their SELECT
	 *            commands themselves
	 * @param initialize
	 *            true to complete the initialization here, false if the card class does it later
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected AbstractCard(CardConnection connection, byte efP1, byte dfP1, byte noDataP2, boolean initialize)
		throws CardStatusException, SeltaToException {
		super(connection);
		this.connection = connection;
		if (initialize) {
			completeInitialization();
		}
	}

	/**
	 * @return the capabilities of the reader the card is in
	 */
	protected ApduFlags getFlags() {
		return connection.getReader();
	}

	/**
	 * Completes the initialization: the card's default application is selected.
	 */
	protected void completeInitialization() throws CardStatusException, SeltaToException {
		selectDefaultApplication();
	}

	/**
	 * Selects the application the card is used with.
	 */
	protected abstract void selectDefaultApplication() throws CardStatusException, SeltaToException;

	/**
	 * Brings the card back to the state after its initialization.
	 */
	protected abstract void reinitialize() throws CardStatusException, SeltaToException;

	/**
	 * @return true if the card's application is used under secure messaging only
	 */
	protected abstract boolean requiresSecureMessaging();

	/**
	 * Sends the command that selects the key for an authentication.
	 */
	protected abstract void sendAuthCommand(int keyId, boolean useTerminalPin, Transport transport, int timeout)
		throws CardStatusException, SeltaToException;

	/**
	 * Sends a command of an authentication.
	 */
	protected abstract byte[] transmit(byte[] cmd, byte[] filter, boolean useCryptCb, Transport transport,
		int timeout) throws CardStatusException, SeltaToException;

	/**
	 * Sends a command; CT-API readers need neither a transport nor a timeout.
	 *
	 * @param useCryptCb
	 *            true to send it under secure messaging when that is on, false to send it plain
	 * @return the response data followed by SW1 SW2
	 */
	protected byte[] transmit(byte[] cmd, boolean useCryptCb, Transport transport, int timeout)
		throws CardStatusException, SeltaToException {
		return useCryptCb ? sendCommand(cmd) : super.sendCommand(cmd);
	}

	/**
	 * Resets the session with the card: the master file is selected again.
	 */
	protected void resetSession() throws CardStatusException, SeltaToException {
		selectRootDirectory();
	}

	/**
	 * Switches secure messaging on with the keys and counter of the configuration, or off.
	 *
	 * @param config
	 *            the keys, null to switch secure messaging off
	 */
	protected void applySecureMessaging(SecureMessagingConfig config) {
		secureMessaging = config;
		sendSequenceCounter = null == config ? null : config.getSendSequenceCounter();
	}

	/**
	 * Reads the current EF.
	 *
	 * @param size
	 *            the file size from the SELECT, 0 if unknown: then up to the end of the file
	 * @return the file's content
	 */
	protected byte[] readFile(int size) throws CardStatusException, SeltaToException {
		// Chunks of 223 bytes still fit a short response when wrapped by secure messaging.
		final int chunkSize = 0xDF;
		final ByteArrayOutputStream content = new ByteArrayOutputStream();
		while (size <= 0 || content.size() < size) {
			final int len = size <= 0 ? chunkSize : Math.min(chunkSize, size - content.size());
			final byte[] chunk = readBinary(content.size(), len, true);
			content.writeBytes(chunk);
			if (chunk.length < len) {
				break;
			}
		}
		return content.toByteArray();
	}

	@Override
	public byte[] sendCommand(byte[] apdu) throws SeltaToException {
		if (null == secureMessaging) {
			return super.sendCommand(apdu);
		}
		return unwrap(super.sendCommand(wrap(apdu)));
	}

	/**
	 * Protects a command: data encrypted in DO 87 (or plain in DO 81), Le in DO 97, MAC in DO 8E.
	 */
	private byte[] wrap(byte[] apdu) throws SeltaToException {
		sendSequenceCounter = sendSequenceCounter.add(BigInteger.ONE);
		boolean extended = apdu.length > 6 && 0 == apdu[4];
		final int dataOffset = extended ? 7 : 5;
		int lc = 0;
		byte[] le = null;
		if (apdu.length == dataOffset) {
			le = Arrays.copyOfRange(apdu, apdu.length - (extended ? 2 : 1), apdu.length);
		} else if (apdu.length > dataOffset) {
			lc = extended ? (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF) : apdu[4] & 0xFF;
			if (apdu.length > dataOffset + lc) {
				le = Arrays.copyOfRange(apdu, dataOffset + lc, apdu.length);
			}
		}
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (lc > 0) {
			final byte[] data = Arrays.copyOfRange(apdu, dataOffset, dataOffset + lc);
			body.writeBytes(secureMessaging.isPlainData() ? new TlvNode(0x81, data).encode()
				: new TlvNode(0x87, ByteArrays.concat(new byte[] { 1 },
					crypt(true, secureMessaging.getCommandEncKey(), data))).encode());
		}
		if (null != le) {
			body.writeBytes(new TlvNode(0x97, le).encode());
		}
		final byte[] header = { (byte) (apdu[0] | 0x0C), apdu[1], apdu[2], apdu[3] };
		body.writeBytes(new TlvNode(0x8E, mac(secureMessaging.getMacKey(),
			ByteArrays.concat(CipherStream.pad(header), body.toByteArray()))).encode());
		final byte[] data = body.toByteArray();
		extended |= data.length > 0xFF;
		final ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.writeBytes(header);
		cmd.writeBytes(extended ? new byte[] { 0, (byte) (data.length >> 8), (byte) data.length }
			: new byte[] { (byte) data.length });
		cmd.writeBytes(data);
		cmd.writeBytes(new byte[extended ? 2 : 1]);
		return cmd.toByteArray();
	}

	/**
	 * Checks the MAC of a protected response and returns its plain data and status.
	 */
	private byte[] unwrap(byte[] rsp) throws SeltaToException {
		sendSequenceCounter = sendSequenceCounter.add(BigInteger.ONE);
		final ByteArrayOutputStream macInput = new ByteArrayOutputStream();
		byte[] mac = null;
		byte[] encrypted = null;
		byte[] data = new byte[0];
		byte[] status = Arrays.copyOfRange(rsp, rsp.length - 2, rsp.length);
		byte[] rest = rsp.length > 2 ? Arrays.copyOf(rsp, rsp.length - 2) : null;
		try {
			while (null != rest) {
				final TlvNode node = new TlvNode(rest);
				final byte[] remainder = node.getRemainder();
				if (0x8E == node.getTag()) {
					mac = node.getValue();
				} else {
					macInput.writeBytes(Arrays.copyOf(rest, rest.length - (null == remainder ? 0 : remainder.length)));
					if (0x87 == node.getTag()) {
						encrypted = Arrays.copyOfRange(node.getValue(), 1, node.getValue().length);
					} else if (0x81 == node.getTag()) {
						data = node.getValue();
					} else if (0x99 == node.getTag()) {
						status = node.getValue();
					}
				}
				rest = remainder;
			}
		} catch (IllegalArgumentException e) {
			throw new SeltaToException("Malformed secure messaging response: " + e.getMessage());
		}
		if (null == mac) {
			// The card answered in plain, as it does when the secure messaging itself failed.
			return rsp;
		}
		if (!ByteArray.bytesEqual(mac, mac(secureMessaging.getResponseMacKey(), macInput.toByteArray()))) {
			throw new SeltaToException("The MAC of the card's response is wrong.");
		}
		if (null != encrypted) {
			data = crypt(false, secureMessaging.getResponseEncKey(), encrypted);
		}
		return ByteArrays.concat(data, status);
	}

	/**
	 * The MAC over the send sequence counter and the data, padded.
	 */
	private byte[] mac(CipherKey key, byte[] data) {
		return new MacEngine(key).computeMac(CipherStream.pad(ByteArrays.concat(counter(), data)), MAC_LENGTH);
	}

	/**
	 * Encrypts (padded) or decrypts (padding removed) with the vector E(key, send sequence counter).
	 */
	private byte[] crypt(boolean encrypt, CipherKey key, byte[] text) throws SeltaToException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// One block in CBC with a zero vector is the plain block cipher.
			final CipherStream ivCipher = new CipherStream(out, key, true, false);
			ivCipher.write(new byte[BLOCK_SIZE]);
			ivCipher.write(counter());
			ivCipher.finish();
			final byte[] iv = out.toByteArray();
			out.reset();
			final CipherStream cipher = new CipherStream(out, key, encrypt, true);
			cipher.write(iv);
			cipher.write(text);
			cipher.finish();
		} catch (IOException | GeneralSecurityException e) {
			throw new SeltaToException("Secure messaging failed: " + e.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * @return the send sequence counter as one block, big-endian
	 */
	private byte[] counter() {
		final byte[] value = sendSequenceCounter.toByteArray();
		final byte[] block = new byte[BLOCK_SIZE];
		final int len = Math.min(value.length, BLOCK_SIZE);
		System.arraycopy(value, value.length - len, block, BLOCK_SIZE - len, len);
		return block;
	}
}
