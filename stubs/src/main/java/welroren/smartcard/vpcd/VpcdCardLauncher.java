// Stand-in: replaces the card in a PC/SC card reader: puts a simulated card into the virtual reader of vpcd (vsmartcard) under pcscd.
package welroren.smartcard.vpcd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HexFormat;

import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.ctapi.SimulatedCard;

/**
 * Connects a simulated card to vpcd over 127.0.0.1: while connected, the card sits
 * in vpcd's reader ("Virtual PCD 00 00" on port 35963, "Virtual PCD 00 01" on
 * 35964); closing the connection removes it. vpcd protocol: every message has a
 * two-byte big-endian length; a one-byte message is a control command (0 power
 * off, 1 power on, 2 reset, 4 get the ATR, answered with the ATR), a longer one is
 * a command APDU, answered with the response APDU. For a manual run the main
 * method inserts the card that {@code ctapi.card} chooses (see {@link CtApi}) at
 * the port {@code vpcd.port} (default 35963) until the process ends.
 */
public class VpcdCardLauncher implements Runnable {

	public static final int PORT = 35963;

	private final SimulatedCard card;
	private final int port;
	private Socket socket;
	private Thread thread;

	/** A card for vpcd's reader at the port (35963 or 35964). */
	public VpcdCardLauncher(SimulatedCard card, int port) {
		this.card = card;
		this.port = port;
	}

	/** Connects to vpcd and answers it: pcscd sees the card at its next poll. */
	public void start() throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		thread = new Thread(this, "vpcd card " + port);
		thread.setDaemon(true);
		thread.start();
	}

	/** Removes the card from the reader. */
	public void stop() throws IOException, InterruptedException {
		socket.close();
		thread.join();
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] msg = new byte[in.readUnsignedShort()];
				in.readFully(msg);
				byte[] answer = null;
				if (msg.length > 1) {
					answer = card.process(msg);
				} else if (msg.length == 1 && msg[0] == 4) {
					answer = card.getAtr();
				} else if (msg.length == 1 && msg[0] >= 0 && msg[0] <= 2) {
					// power off, power on, reset: the card starts anew
					card.reset();
				} else {
					System.err.println("vpcd card: unknown message " + HexFormat.of().formatHex(msg));
				}
				if (answer != null) {
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			}
		} catch (IOException e) {
			// vpcd or stop() closed the connection: the card is out
		}
	}

	public static void main(String[] args) throws Exception {
		SimulatedCard card = CtApi.card();
		if (card == null) {
			throw new IllegalArgumentException("no card: ctapi.card is none");
		}
		int port = Integer.getInteger("vpcd.port", PORT);
		VpcdCardLauncher launcher = new VpcdCardLauncher(card, port);
		launcher.start();
		System.out.println("vpcd card: inserted at 127.0.0.1:" + port);
		launcher.thread.join();
		System.out.println("vpcd card: vpcd closed the connection");
	}
}
