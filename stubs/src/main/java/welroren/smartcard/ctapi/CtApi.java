// Stand-in: replaces the card reader vendor's native CT-API library (CT_init, CT_data, CT_close) and the card terminal behind it.
package welroren.smartcard.ctapi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Simulated CT-API card terminals. Each terminal answers its own CT-BCS commands
 * (destination address 1) and hands card commands (destination address 0) to the
 * simulated card inserted at CT_init. Settings (Java system properties):
 * <ul>
 * <li>{@code ctapi.card}: the card in every terminal, {@code signature} (default,
 * see {@link SimulatedSignatureCard} for its settings), {@code eid} (see
 * {@link SimulatedEidCard}) or {@code none}</li>
 * <li>{@code ctapi.confirm}: the key pressed when the terminal asks for a
 * confirmation, {@code ok} (default) or {@code cancel}</li>
 * <li>{@code ctapi.pin}: the PIN typed on the PIN pad (default 123456); empty means
 * the user cancels the entry</li>
 * <li>{@code ctapi.firmware}: the firmware version in the identification string
 * (default 3.1.5)</li>
 * </ul>
 */
public class CtApi {

	public static final int OK = 0;
	public static final int ERR_INVALID = -1;
	public static final int ERR_CT = -8;
	public static final int ERR_TRANS = -10;
	public static final int ERR_MEMORY = -11;

	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };

	/** One terminal opened with CT_init. */
	private static final class Terminal {
		SimulatedCard card;
		boolean powered;
		String display = "";
	}

	private final Map<Integer, Terminal> terminals = new HashMap<Integer, Terminal>();

	public synchronized int CT_init(int ctn, int pn) {
		if (terminals.containsKey(ctn)) {
			return ERR_INVALID;
		}
		Terminal t = new Terminal();
		try {
			t.card = card();
		} catch (Exception e) {
			System.err.println("CT-API stand-in: no terminal on port " + pn + ": " + e);
			return ERR_CT;
		}
		terminals.put(ctn, t);
		return OK;
	}

	/**
	 * The card that {@code ctapi.card} chooses, null for {@code none}; the PC/SC
	 * stand-in inserts the same card into the virtual reader.
	 */
	public static SimulatedCard card() throws Exception {
		String card = System.getProperty("ctapi.card", "signature");
		if (card.equals("signature")) {
			return new SimulatedSignatureCard();
		} else if (card.equals("eid")) {
			return new SimulatedEidCard();
		} else if (!card.equals("none")) {
			throw new IllegalArgumentException("unknown ctapi.card: " + card);
		}
		return null;
	}

	public synchronized int CT_data(int ctn, byte[] dad, byte[] sad, int lenc, byte[] command, int[] lenr,
			byte[] response) {
		Terminal t = terminals.get(ctn);
		if (t == null || lenc < 4) {
			return ERR_INVALID;
		}
		byte[] cmd = Arrays.copyOf(command, lenc);
		byte[] rsp;
		if (dad[0] == 1) {
			rsp = terminalCommand(t, cmd);
		} else if (dad[0] == 0) {
			if (t.card == null || !t.powered) {
				return ERR_TRANS;
			}
			rsp = t.card.process(cmd);
		} else {
			return ERR_INVALID;
		}
		if (rsp.length > lenr[0]) {
			return ERR_MEMORY;
		}
		System.arraycopy(rsp, 0, response, 0, rsp.length);
		lenr[0] = rsp.length;
		byte d = dad[0];
		dad[0] = sad[0];
		sad[0] = d;
		return OK;
	}

	public synchronized int CT_close(int ctn) {
		return terminals.remove(ctn) == null ? ERR_INVALID : OK;
	}

	/** Stand-in only: the text the terminal's display shows. */
	public synchronized String getDisplay(int ctn) {
		return terminals.get(ctn).display;
	}

	/** Answers a CT-BCS command addressed to the terminal itself. */
	private byte[] terminalCommand(Terminal t, byte[] cmd) {
		int ins = cmd[1] & 0xFF;
		int p1 = cmd[2] & 0xFF;
		int p2 = cmd[3] & 0xFF;
		if (cmd[0] != 0x20) {
			return sw(0x6E00);
		}
		switch (ins) {
		case 0x11: // RESET CT: P1 0 = the terminal, 1 = ICC 1; P2 1 = return the ATR
		case 0x12: // REQUEST ICC
			if (p1 == 0 && ins == 0x11) {
				t.powered = false;
				return SW_OK;
			}
			if (p1 != 1) {
				return sw(0x6A00);
			}
			if (t.card == null) {
				return sw(ins == 0x11 ? 0x6400 : 0x6200);
			}
			t.card.reset();
			t.powered = true;
			return p2 == 1 ? concat(t.card.getAtr(), sw(0x9001)) : sw(0x9001);
		case 0x13: // GET STATUS
			if (p2 == 0x46) {
				String fw = System.getProperty("ctapi.firmware", "3.1.5");
				String id = "DEWRS" + "CTSIM" + (fw + "     ").substring(0, 5) + "XXV" + fw + ";";
				return concat(tlv(0x46, id.getBytes(StandardCharsets.ISO_8859_1)), SW_OK);
			}
			if (p2 == 0x81) {
				// functional units: ICC 1, display, keyboard
				return concat(tlv(0x81, new byte[] { 0x01, 0x40, 0x50 }), SW_OK);
			}
			return sw(0x6A00);
		case 0x15: // EJECT ICC
			t.powered = false;
			return SW_OK;
		case 0x16: // INPUT on the keyboard: show the text and wait for OK or Cancel
		case 0x17: // OUTPUT on the display
			t.display = new String(value(cmd, 0x50), StandardCharsets.ISO_8859_1);
			System.out.println("CT-API display: " + t.display);
			if (ins == 0x16 && "cancel".equals(System.getProperty("ctapi.confirm", "ok"))) {
				return sw(0x6401);
			}
			return SW_OK;
		case 0x18: // PERFORM VERIFICATION: 52 L <control> <insertion position> <ICC command>
			return verification(t, value(cmd, 0x52));
		default:
			return sw(0x6D00);
		}
	}

	/**
	 * Inserts the PIN typed on the pad as a PIN block (format in the control byte) at
	 * the insertion position (1 = CLA) of the ICC command and sends it to the card.
	 */
	private byte[] verification(Terminal t, byte[] v) {
		if (t.card == null || !t.powered) {
			return sw(0x6400);
		}
		String pin = System.getProperty("ctapi.pin", "123456");
		if (pin.isEmpty()) {
			return sw(0x6401);
		}
		byte[] icc = Arrays.copyOfRange(v, 2, v.length);
		int pos = (v[1] & 0xFF) - 1;
		icc[pos] = (byte) ((v[0] & 0x0F) << 4 | pin.length());
		for (int i = 0; i < pin.length(); i++) {
			int b = pos + 1 + i / 2;
			int digit = pin.charAt(i) - '0';
			icc[b] = (byte) (i % 2 == 0 ? (digit << 4) | (icc[b] & 0x0F) : (icc[b] & 0xF0) | digit);
		}
		return t.card.process(icc);
	}

	/** Value of the first data object with the given tag in the command data. */
	private static byte[] value(byte[] cmd, int tag) {
		int i = 5;
		while (i + 1 < cmd.length && (cmd[i] & 0xFF) != tag) {
			i += 2 + (cmd[i + 1] & 0xFF);
		}
		return i + 1 < cmd.length ? Arrays.copyOfRange(cmd, i + 2, i + 2 + (cmd[i + 1] & 0xFF)) : new byte[0];
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] { (byte) tag, (byte) value.length }, value);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
