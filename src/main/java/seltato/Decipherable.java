package seltato;

/**
* A card that decrypts with its decryption key, e.g. the content key of an encrypted envelope.
*/
public interface Decipherable {

    /**
    * @param   data   the RSA encrypted data
    * @return  the decrypted data
    */
    public byte[] decipher (byte[] data) throws SeltaToException;

} // Decipherable
