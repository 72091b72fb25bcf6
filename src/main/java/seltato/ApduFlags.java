package seltato;

/**
 * Eigenschaften des Kartenlesers, in dem eine Karte steckt, und Flags für die
 * Übertragung von Kommandos.
 */
public interface ApduFlags {

	/**
	 * Die PIN des Kommandos wird am Kartenleser eingegeben.
	 */
	int SECURE = 0x01;
}
