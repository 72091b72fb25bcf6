package seltato;

/**
 * Kartenleser, dessen Karte über eine {@link CardConnection} angesprochen wird.
 * Er führt weder PACE noch die eID- oder eSign-Funktion selbst aus.
 */
public abstract class CardReader implements ComfortReader {

	/**
	 * Setzt die Karte zurück und liest ihre ATR.
	 *
	 * @return ATR der Karte
	 * @throws SeltaToException keine Karte im Leser oder Fehler des Lesers
	 */
	public abstract byte[] getAtr() throws SeltaToException;

	/**
	 * Sendet ein Kommando an die Karte.
	 *
	 * @param command zu übertragendes Kommando
	 * @return Antwortdaten gefolgt von SW1 SW2
	 * @throws SeltaToException Übertragungsfehler
	 */
	public abstract byte[] transmit(byte[] command) throws SeltaToException;

	/**
	 * Trennt die Verbindung zum Kartenleser.
	 */
	public abstract void disconnect();

	/**
	 * @return Name des Lesers, wie ihn der Assistent schreibt
	 */
	public abstract String getDescription();

	public boolean supportsPace() {
		return false;
	}

	public boolean supportsEid() {
		return false;
	}

	public boolean supportsEsign() {
		return false;
	}

	public AuthResult performPace(AuthorizationTemplate chat, Credential credential, byte[] description)
			throws SeltaToException {
		throw new SeltaToException("PACE is not performed by the card reader " + getDescription() + ".");
	}
}
