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

	/**
	 * Führt PACE im Leser aus; der Leser hält danach den gesicherten Kanal.
	 *
	 * @param chat        die angefragten Rechte
	 * @param credential  das Passwort, ohne Wert wird es am Leser eingegeben
	 * @param description die Beschreibung des Berechtigungszertifikats
	 * @return EF.CardAccess und ID_PICC
	 * @throws Exception PACE ist fehlgeschlagen
	 */
	AuthResult performPace(AuthorizationTemplate chat, Credential credential, byte[] description) throws Exception;
}
