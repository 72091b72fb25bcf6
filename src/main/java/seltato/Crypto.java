package seltato;

/**
* Certificate checks.
*/
public class Crypto {

    /**
    * @param   cert      the certificate received
    * @param   trusted   the configured certificate, null if none is configured
    * @return  true if both are the same bytes; false if no certificate is configured
    */
    public static boolean matches (byte[] cert, byte[] trusted) {
        return null != trusted && ByteArray.bytesEqual (cert, trusted);
    } // matches

} // Crypto
