package seltato;

/**
 * Kartenleser mit Display.
 */
public interface DisplayCapable {

	/**
	 * Zeigt einen Text im Display des Lesers an.
	 *
	 * @param text anzuzeigender Text
	 * @throws SeltaToException Fehler bei der Ausgabe
	 */
	void display(String text) throws SeltaToException;

	/**
	 * Zeigt einen Text an und wartet, bis der Benutzer am Leser bestätigt oder
	 * abbricht.
	 *
	 * @param text anzuzeigender Text
	 * @return Antwort des Lesers nach der Bestätigung
	 * @throws SeltaToException Status 602, wenn der Benutzer abgebrochen hat
	 */
	String displayAndConfirm(String text) throws SeltaToException;
}
