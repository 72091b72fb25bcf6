// Stand-in: replaces an HBA / eGK signature card (HPC spec, DF.QES and DF.ESIGN) with a real RSA key.
package welroren.smartcard.ctapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Simulated signature card. MF: EF.Version 2F10 (three 5-byte records, only on an
 * eGK) and EF.GDO 2F02 (tag 5A, 14-byte card number with an HPC prefix). DF.QES:
 * EF 0015 (record 1: signatures per PIN entry, tag 9F22 in 7B; on a Starcos 3.5
 * card EF.KeyD 0013 record 3 instead, found through the image ID), the
 * certificate (SFI 10) and key 84. DF.ESIGN: authentication certificate (SFI 01), encryption
 * certificate (SFI 02), keys 82 and 83. One PIN with three tries for every
 * reference; a private key works only after a right PIN, key 84 for as many
 * signatures as EF 0015 allows. Settings (Java system properties):
 * <ul>
 * <li>{@code ctapi.p12}: PKCS#12 file whose first key and certificate the card
 * holds (all three certificates are that one)</li>
 * <li>{@code ctapi.p12.password}: its password (default changeit)</li>
 * <li>{@code ctapi.cardpin}: the card's PIN at insertion (default 123456)</li>
 * <li>{@code ctapi.signatures}: signatures per PIN entry (default 1)</li>
 * <li>{@code ctapi.egk}: {@code true} (default) for an eGK with EF.Version,
 * {@code false} for a plain HBA</li>
 * <li>{@code ctapi.starcos}: {@code true} for a Starcos 3.5 card with image ID
 * (default false)</li>
 * </ul>
 */
public class SimulatedSignatureCard implements SimulatedCard {

	public static final byte[] ATR = atr("HPC-SIM1");

	private static final byte[] AID_QES = { (byte) 0xD2, 0x76, 0x00, 0x00, 0x66, 0x01 };
	private static final byte[] AID_ESIGN = { (byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E };
	private static final byte[] CARD_NUMBER = { (byte) 0x80, 0x27, 0x60, 0x01, 0x08, 0x15, 0x00, 0x00, 0x00, 0x01,
			0x23, 0x45, 0x67, (byte) 0x89 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	/** An elementary file: transparent (data) or with records. */
	private static final class Ef {
		final int fid;
		final int sfi;
		final byte[] data;
		final byte[][] records;

		Ef(int fid, int sfi, byte[] data, byte[]... records) {
			this.fid = fid;
			this.sfi = sfi;
			this.data = data;
			this.records = data == null ? records : null;
		}
	}

	/** The files of MF, DF.QES and DF.ESIGN. */
	private final Ef[][] dfs;
	private final PrivateKey key;
	private final SecureRandom random = new SecureRandom();

	private String pin;
	private int retries = 3;
	private final int signaturesPerPin;
	private final boolean starcos;

	private int df;
	private Ef ef;
	private boolean verified;
	private int signaturesLeft;
	private int template;
	private int keyRef;
	private byte[] pending;

	public SimulatedSignatureCard() throws Exception {
		String file = System.getProperty("ctapi.p12");
		if (file == null) {
			throw new IllegalStateException("ctapi.p12 is not set");
		}
		char[] password = System.getProperty("ctapi.p12.password", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		String alias = ks.aliases().nextElement();
		key = (PrivateKey) ks.getKey(alias, password);
		byte[] cert = ks.getCertificate(alias).getEncoded();
		pin = System.getProperty("ctapi.cardpin", "123456");
		signaturesPerPin = Integer.getInteger("ctapi.signatures", 1);
		starcos = Boolean.getBoolean("ctapi.starcos");
		byte[] version = { 3, 0, 0, 0, 0x40 };
		byte[] count = CtApi.tlv(0x7B, new byte[] { (byte) 0x9F, 0x22, 1, (byte) signaturesPerPin });
		byte[] activated = { (byte) 0x8A, 1, 0x23 };
		Ef gdo = new Ef(0x2F02, 2, CtApi.tlv(0x5A, CARD_NUMBER));
		dfs = new Ef[][] {
				Boolean.parseBoolean(System.getProperty("ctapi.egk", "true"))
						? new Ef[] { gdo, new Ef(0x2F10, 3, null, version, version, version) }
						: new Ef[] { gdo },
				{ starcos ? new Ef(0x0013, 0, null, activated, activated, count) : new Ef(0x0015, 0, null, count),
						new Ef(0xC000, 0x10, cert) },
				{ new Ef(0xC500, 1, cert), new Ef(0xC200, 2, cert) } };
	}

	public byte[] getAtr() {
		return ATR.clone();
	}

	public void reset() {
		df = 0;
		ef = null;
		verified = false;
		signaturesLeft = 0;
		template = 0;
		pending = null;
	}

	public byte[] process(byte[] apdu) {
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		int off = 5;
		int lc = 0;
		int le = 0;
		if (apdu.length == 5) {
			le = apdu[4] & 0xFF;
		} else if (apdu.length > 5 && apdu[4] == 0) {
			off = 7;
			lc = (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF;
		} else if (apdu.length > 5) {
			lc = apdu[4] & 0xFF;
			le = apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : 0;
		}
		le = le == 0 ? 256 : le;
		byte[] data = lc == 0 ? new byte[0] : Arrays.copyOfRange(apdu, off, off + lc);
		try {
			switch (ins) {
			case 0xA4:
				return select(p1, p2, data);
			case 0xB2:
				if (ef == null || ef.records == null) {
					return CtApi.sw(0x6986);
				}
				return p1 < 1 || p1 > ef.records.length ? CtApi.sw(0x6A83) : CtApi.concat(ef.records[p1 - 1], OK);
			case 0xB0:
				return readBinary(p1, p2, le);
			case 0x20:
			case 0x24:
				return verify(ins == 0x24, data);
			case 0x22:
				return manageSecurityEnvironment(p2, data);
			case 0x2A:
			case 0x88:
				return privateKeyOperation(ins << 16 | p1 << 8 | p2, data);
			case 0xC0:
				if (pending == null) {
					return CtApi.sw(0x6985);
				}
				byte[] rsp = CtApi.concat(pending, OK);
				pending = null;
				return rsp;
			case 0xCA:
				// the proprietary image ID: single or batch signature card
				return starcos && apdu[0] == (byte) 0x80 && p1 == 1 ? CtApi.concat(new byte[] { 0x00, (byte) 0xC0,
						(byte) 0x9B, (byte) (signaturesPerPin > 1 ? 0x0C : 0x0B) }, OK) : CtApi.sw(0x6A88);
			case 0x84:
				byte[] challenge = new byte[le];
				random.nextBytes(challenge);
				return CtApi.concat(challenge, OK);
			default:
				return CtApi.sw(0x6D00);
			}
		} catch (GeneralSecurityException e) {
			return CtApi.sw(0x6A80);
		}
	}

	private byte[] select(int p1, int p2, byte[] data) {
		if (p1 == 4 && data.length == 0 || p1 == 0 && Arrays.equals(data, new byte[] { 0x3F, 0 })) {
			df = 0;
		} else if (p1 == 4 && (Arrays.equals(data, AID_QES) || Arrays.equals(data, AID_ESIGN))) {
			df = data.length == AID_QES.length ? 1 : 2;
		} else if (p1 == 2 && data.length == 2) {
			Ef found = find((data[0] & 0xFF) << 8 | data[1] & 0xFF, -1);
			if (found == null) {
				return CtApi.sw(0x6A82);
			}
			ef = found;
			int size = found.data != null ? found.data.length : found.records.length * found.records[0].length;
			return p2 == 4 ? CtApi.concat(new byte[] { 0x62, 4, (byte) 0x80, 2, (byte) (size >> 8), (byte) size }, OK)
					: OK;
		} else {
			return CtApi.sw(0x6A82);
		}
		ef = null;
		return OK;
	}

	private Ef find(int fid, int sfi) {
		for (Ef e : dfs[df]) {
			if (e.fid == fid || e.sfi == sfi) {
				return e;
			}
		}
		return null;
	}

	private byte[] readBinary(int p1, int p2, int le) {
		int offset = p1 << 8 | p2;
		if ((p1 & 0x80) != 0) {
			ef = find(-1, p1 & 0x1F);
			offset = p2;
			if (ef == null) {
				return CtApi.sw(0x6A82);
			}
		}
		if (ef == null || ef.data == null) {
			return CtApi.sw(ef == null ? 0x6986 : 0x6981);
		}
		if (offset > ef.data.length) {
			return CtApi.sw(0x6B00);
		}
		int n = Math.min(le, ef.data.length - offset);
		return CtApi.concat(Arrays.copyOfRange(ef.data, offset, offset + n), n < le ? CtApi.sw(0x6282) : OK);
	}

	/** VERIFY (PIN block, or no data to ask the state) and CHANGE REFERENCE DATA (old and new block). */
	private byte[] verify(boolean change, byte[] data) {
		if (retries == 0) {
			return CtApi.sw(0x6983);
		}
		if (data.length == 0 && !change) {
			return verified ? OK : CtApi.sw(0x63C0 | retries);
		}
		String given = pin(data, 0);
		String newPin = change ? pin(data, 8) : pin;
		if (given == null || newPin == null || data.length != (change ? 16 : 8)) {
			return CtApi.sw(0x6A80);
		}
		if (!given.equals(pin)) {
			verified = false;
			retries--;
			return CtApi.sw(0x63C0 | retries);
		}
		pin = newPin;
		retries = 3;
		verified = true;
		signaturesLeft = signaturesPerPin;
		return OK;
	}

	/** The PIN in the format 2 PIN block at off, or null. */
	private static String pin(byte[] data, int off) {
		if (data.length < off + 8 || (data[off] & 0xF0) != 0x20) {
			return null;
		}
		int len = data[off] & 0x0F;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int digit = (data[off + 1 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			if (digit > 9) {
				return null;
			}
			sb.append((char) ('0' + digit));
		}
		return len < 4 || len > 12 ? null : sb.toString();
	}

	/** MSE SET: key 84 for B6 in DF.QES; key 82 for B6 or A4 and key 83 for B8 in DF.ESIGN. */
	private byte[] manageSecurityEnvironment(int p2, byte[] data) {
		int k = data.length >= 3 && data[0] == (byte) 0x84 ? data[2] & 0xFF : 0;
		boolean allowed = df == 1 ? k == 0x84 && p2 == 0xB6
				: df == 2 && (k == 0x82 && (p2 == 0xB6 || p2 == 0xA4) || k == 0x83 && p2 == 0xB8);
		if (!allowed) {
			return CtApi.sw(0x6A88);
		}
		template = p2;
		keyRef = k;
		return OK;
	}

	/** PSO COMPUTE DIGITAL SIGNATURE, PSO DECIPHER and INTERNAL AUTHENTICATE. */
	private byte[] privateKeyOperation(int command, byte[] data) throws GeneralSecurityException {
		boolean sign = command == 0x2A9E9A;
		boolean decipher = command == 0x2A8086;
		boolean auth = command == 0x880000;
		if (!(sign && template == 0xB6 || decipher && template == 0xB8 || auth && template == 0xA4)) {
			return CtApi.sw(sign || decipher || auth ? 0x6985 : 0x6A86);
		}
		if (keyRef == 0x84 ? signaturesLeft-- <= 0 : !verified) {
			return CtApi.sw(0x6982);
		}
		byte[] result;
		if (decipher) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			result = rsa.doFinal(data, 1, data.length - 1);
		} else {
			Signature rsa = Signature.getInstance("NONEwithRSA");
			rsa.initSign(key);
			rsa.update(data);
			result = rsa.sign();
		}
		if (sign) {
			return CtApi.concat(result, OK);
		}
		pending = result;
		return CtApi.sw(0x6100 | result.length & 0xFF);
	}

	/** ATR for T=1 with the given historical bytes and the check byte. */
	private static byte[] atr(String historical) {
		byte[] atr = CtApi.concat(new byte[] { 0x3B, (byte) (0x80 | historical.length()), (byte) 0x80, 0x01 },
				historical.getBytes());
		atr = Arrays.copyOf(atr, atr.length + 1);
		for (int i = 1; i < atr.length - 1; i++) {
			atr[atr.length - 1] ^= atr[i];
		}
		return atr;
	}
}
