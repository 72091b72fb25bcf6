// Stand-in: replaces the chip of a smart card; the cards CtApi simulates implement it.
package welroren.smartcard.ctapi;

/**
 * A simulated smart card: answers command APDUs with response data and SW1 SW2.
 */
public interface SimulatedCard {

	/** The answer to reset. */
	byte[] getAtr();

	/** Power-on: the master file is selected and the security state is cleared. */
	void reset();

	/** Processes one command APDU (short or extended length). */
	byte[] process(byte[] apdu);
}
