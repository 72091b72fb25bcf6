package seltato;

/**
 * Diese Klasse beinhaltet die Credentials für eine CAN Authentifizierung.
 */

public class CanCredential extends Credential {

    /**
     * Instanziiert ein Objekt der Klasse, Konstruktor setzt die Variablen mit
     * übergebenen Werten.
     */
    public CanCredential(String can) {

        // The CAN string is handed to the superclass unchanged.
        super(can);
    }

    /**
     * @see Credential#getPasswordType()
     */
    @Override
    public int getPasswordType() {
        // Every CAN credential reports the same fixed type 2.
        return 2;
    }

    /**
     * @see Credential#getLabel()
     */
    @Override
    public String getLabel() {
        return "CAN";
    }
}
