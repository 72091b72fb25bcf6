package seltato;

/**
 * Kartenleser, der Funktionen des Personalausweises selbst ausführen kann.
 */
public interface ComfortReader extends ApduFlags {

	/**
	 * @return Der Leser führt PACE mit PIN-Eingabe am Leser selbst aus
	 */
	boolean supportsPace();

	/**
	 * @return Der Leser führt die eID-Funktion selbst aus
	 */
	boolean supportsEid();

	/**
	 * @return Der Leser unterstützt die eSign-Funktion
	 */
	boolean supportsEsign();
}
