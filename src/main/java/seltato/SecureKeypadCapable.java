package seltato;

/**
 * Kartenleser, an dem die PIN eingegeben werden kann.
 */
public interface SecureKeypadCapable {

	/**
	 * @return Der Leser hat eine Tastatur für die sichere PIN-Eingabe
	 */
	boolean hasSecureKeypad();
}
