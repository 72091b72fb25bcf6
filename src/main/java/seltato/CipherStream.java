package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode as a stream: the first block written is the initialisation vector, the rest is
 * the text. {@link #finish()} encrypts or decrypts the text and writes the result to the
 * underlying stream.
 */
public class CipherStream extends OutputStream {

	private static final int BLOCK_SIZE = 16;

	private final OutputStream out;

	private final CipherKey key;

	private final boolean encrypt;

	private final boolean pad;

	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	/**
	 * @param out
	 *            receives the result
	 * @param key
	 *            the AES key
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @param pad
	 *            true to pad the text before encryption, or to remove the padding after
	 *            decryption (ISO/IEC 9797-1 method 2: 80 00 ...); false for text of whole blocks
	 */
	public CipherStream(OutputStream out, CipherKey key, boolean encrypt, boolean pad) {
		this.out = out;
		this.key = key;
		this.encrypt = encrypt;
		this.pad = pad;
	}

	@Override
	public void write(int b) {
		written.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		written.write(b, off, len);
	}

	/**
	 * Encrypts or decrypts the text written after the initialisation vector.
	 *
	 * @throws IOException
	 *             the vector is missing, the padding is wrong or the underlying stream fails
	 * @throws GeneralSecurityException
	 *             the text is not of whole blocks
	 */
	public void finish() throws IOException, GeneralSecurityException {
		final byte[] data = written.toByteArray();
		if (data.length < BLOCK_SIZE) {
			throw new IOException("The initialisation vector is missing.");
		}
		byte[] text = Arrays.copyOfRange(data, BLOCK_SIZE, data.length);
		if (encrypt && pad) {
			text = pad(text);
		}
		final Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
				new IvParameterSpec(data, 0, BLOCK_SIZE));
		byte[] result = aes.doFinal(text);
		if (!encrypt && pad) {
			int end = result.length - 1;
			while (end >= 0 && result[end] == 0) {
				end--;
			}
			if (end < 0 || result[end] != (byte) 0x80) {
				throw new IOException("The decrypted text has no padding.");
			}
			result = Arrays.copyOf(result, end);
		}
		out.write(result);
	}

	/**
	 * Pads to whole blocks after ISO/IEC 9797-1 method 2: 80, then zeros.
	 */
	static byte[] pad(byte[] text) {
		final byte[] padded = Arrays.copyOf(text, (text.length / BLOCK_SIZE + 1) * BLOCK_SIZE);
		padded[text.length] = (byte) 0x80;
		return padded;
	}
}
