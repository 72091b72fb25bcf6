package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Diese Klasse ist die Basis der Credentials, mit denen PACE aufgebaut wird
 * (Passwort-Referenz nach TR-03110: 1 MRZ, 2 CAN, 3 PIN, 4 PUK).
 */
public abstract class Credential {

    /** Das Geheimnis; null, wenn es am Kartenleser eingegeben wird. */
    private final String secret;

    protected Credential(String secret) {
        this.secret = secret;
    }

    /**
     * @return die Passwort-Referenz des Credentials
     */
    public abstract int getPasswordType();

    /**
     * @return der Name des Credentials für Meldungen
     */
    public abstract String getLabel();

    /**
     * @return das Geheimnis als Bytes (ISO-8859-1), null wenn keines übergeben wurde
     */
    public byte[] getValue() {
        return secret == null ? null : secret.getBytes(StandardCharsets.ISO_8859_1);
    }
}
