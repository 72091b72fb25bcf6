package seltato;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

/**
 * Kartenleser, der über PC/SC (javax.smartcardio) angesprochen wird. Die
 * Kommandos gehen über den Basiskanal der Karte; eine PIN wird nicht am Leser
 * eingegeben.
 */
public class PcscReader extends CardReader {

	private final CardTerminal terminal;

	/** Verbindung zur Karte, null ohne Verbindung */
	private Card card;

	/**
	 * @param terminal der Leser
	 */
	PcscReader(CardTerminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * Setzt eine verbundene Karte zurück und verbindet die Karte im Leser neu.
	 */
	@Override
	public synchronized byte[] getAtr() throws SeltaToException {
		disconnect();
		try {
			card = terminal.connect("*");
		} catch (CardException e) {
			throw new SeltaToException("No card in " + getDescription() + ": " + e.getMessage());
		}
		return card.getATR().getBytes();
	}

	@Override
	public synchronized byte[] transmit(byte[] command) throws SeltaToException {
		try {
			return card.getBasicChannel().transmit(new CommandAPDU(command)).getBytes();
		} catch (CardException | IllegalArgumentException e) {
			throw new SeltaToException("Transmission to " + getDescription() + " failed: " + e.getMessage());
		}
	}

	/**
	 * Trennt die Verbindung zur Karte und setzt sie dabei zurück, damit sie jede
	 * geprüfte PIN vergisst.
	 */
	@Override
	public synchronized void disconnect() {
		if (null != card) {
			try {
				card.disconnect(true);
			} catch (CardException e) {
				Logger.log("Ignored: cannot disconnect from the card in " + getDescription() + ": " + e);
			}
			card = null;
		}
	}

	/**
	 * @return "PCSC: &lt;Name des Lesers&gt;"
	 */
	@Override
	public String getDescription() {
		return "PCSC: " + terminal.getName();
	}
}
