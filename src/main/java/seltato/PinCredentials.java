package seltato;

/**
 * Diese Klasse beinhaltet die Credentials für eine PIN Authentifizierung.
 */
public class PinCredentials extends Credential {

    /**
     * @param pin die PIN; null, wenn sie am Kartenleser eingegeben wird
     */
    public PinCredentials(String pin) {
        super(pin);
    }

    @Override
    public int getPasswordType() {
        return 3;
    }

    @Override
    public String getLabel() {
        return "PIN";
    }
}
