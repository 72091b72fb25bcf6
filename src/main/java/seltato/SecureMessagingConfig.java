package seltato;

import java.math.BigInteger;

/**
 * The keys and the start value of the send sequence counter for secure messaging (ICAO 9303 /
 * TR-03110, AES with CMAC).
 */
public class SecureMessagingConfig {

	private final boolean plainData;

	private final CipherKey commandEncKey;

	private final CipherKey responseEncKey;

	private final CipherKey macKey;

	private final CipherKey responseMacKey;

	private final BigInteger sendSequenceCounter;

	/**
	 * @param plainData
	 *            true: command data travels in plain (DO 81) under the MAC only; false: encrypted
	 *            (DO 87)
	 * @param commandEncKey
	 *            the key that encrypts command data
	 * @param responseEncKey
	 *            the key that decrypts response data
	 * @param macKey
	 *            the key of the command MAC
	 * @param responseMacKey
	 *            the key of the response MAC; null: the same as macKey
	 * @param sendSequenceCounter
	 *            the counter before the first command
	 */
	public SecureMessagingConfig(boolean plainData, CipherKey commandEncKey, CipherKey responseEncKey,
		CipherKey macKey, CipherKey responseMacKey, BigInteger sendSequenceCounter) {
		this.plainData = plainData;
		this.commandEncKey = commandEncKey;
		this.responseEncKey = responseEncKey;
		this.macKey = macKey;
		this.responseMacKey = null == responseMacKey ? macKey : responseMacKey;
		this.sendSequenceCounter = sendSequenceCounter;
	}

	boolean isPlainData() {
		return plainData;
	}

	CipherKey getCommandEncKey() {
		return commandEncKey;
	}

	CipherKey getResponseEncKey() {
		return responseEncKey;
	}

	CipherKey getMacKey() {
		return macKey;
	}

	CipherKey getResponseMacKey() {
		return responseMacKey;
	}

	BigInteger getSendSequenceCounter() {
		return sendSequenceCounter;
	}
}
