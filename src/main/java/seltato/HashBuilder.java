package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* SHA-1 hash over the data given to {@link #update}.
*/
public class HashBuilder {

    private final MessageDigest digest;

    public HashBuilder () {
        try {
            digest = MessageDigest.getInstance ("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException (e);
        }
    } // HashBuilder


    public void update (byte[] data) {
        digest.update (data);
    } // update


    /**
    * @return  the 20 byte hash; the builder starts over
    */
    public byte[] digest () {
        return digest.digest ();
    } // digest

} // HashBuilder
