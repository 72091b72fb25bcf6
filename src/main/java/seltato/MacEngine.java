package seltato;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CMAC (NIST SP 800-38B), as PACE and secure messaging use it.
 */
public class MacEngine {

	private final CMac cmac = new CMac(AESEngine.newInstance());

	/**
	 * @param macKey
	 *            the AES key
	 */
	public MacEngine(CipherKey macKey) {
		cmac.init(new KeyParameter(macKey.getBytes()));
	}

	/**
	 * @param data
	 *            the data
	 * @param len
	 *            the number of MAC bytes wanted, e.g. 8
	 * @return the first len bytes of the CMAC over the data
	 */
	public byte[] computeMac(byte[] data, int len) {
		final byte[] mac = new byte[cmac.getMacSize()];
		cmac.update(data, 0, data.length);
		cmac.doFinal(mac, 0);
		return Arrays.copyOf(mac, len);
	}
}
