package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
* Loads a bare RSA private key: PKCS#8, plain or password encrypted (EncryptedPrivateKeyInfo).
*/
public class KeyStoreLoader {

    /**
    * @param   in         the DER encoded key
    * @param   password   the password of an encrypted key
    * @return  the key
    * @exception   IOException   if the data cannot be read
    * @exception   GeneralSecurityException   if the data is no such key or the password is wrong
    */
    public static PrivateKey load (InputStream in, String password) throws IOException, GeneralSecurityException {
        byte[] data = in.readAllBytes ();
        KeySpec spec;
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo (data);
            Cipher cipher = Cipher.getInstance (info.getAlgName ());
            cipher.init (Cipher.DECRYPT_MODE,
                         SecretKeyFactory.getInstance (info.getAlgName ())
                                         .generateSecret (new PBEKeySpec (password.toCharArray ())),
                         info.getAlgParameters ());
            spec = info.getKeySpec (cipher);
        } catch (IOException e) {
            // not encrypted
            spec = new PKCS8EncodedKeySpec (data);
        }
        return KeyFactory.getInstance ("RSA").generatePrivate (spec);
    } // load

} // KeyStoreLoader
