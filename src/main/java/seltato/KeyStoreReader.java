package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* PKCS#12 key container with its certificates.
*/
public class KeyStoreReader {

    private final List<CardCertificate> certificates = new ArrayList<CardCertificate> ();

    private PrivateKey privateKey;

    /**
    * Constructor
    *
    * @param   in         the PKCS#12 data
    * @param   password   the password of the container
    * @exception   IOException   if the data cannot be read or the password is wrong
    * @exception   GeneralSecurityException   if the container cannot be opened
    * @exception   ParseException   if a certificate cannot be decoded
    */
    public KeyStoreReader (InputStream in, String password)
                          throws IOException, GeneralSecurityException, ParseException {
        KeyStore store = KeyStore.getInstance ("PKCS12");
        store.load (in, password.toCharArray ());

        // the chains of the keys first (the key's own certificate leads), then the other certificates
        List<CardCertificate> others = new ArrayList<CardCertificate> ();
        for (String alias : Collections.list (store.aliases ())) {
            Certificate[] chain = store.getCertificateChain (alias);
            if (null == chain) {
                others.add (new CardCertificate (store.getCertificate (alias).getEncoded ()));
            } else {
                if (null == privateKey) {
                    privateKey = (PrivateKey) store.getKey (alias, password.toCharArray ());
                }
                for (Certificate certificate : chain) {
                    certificates.add (new CardCertificate (certificate.getEncoded ()));
                }
            }
        }
        certificates.addAll (others);
    } // KeyStoreReader


    /**
    * @return  the certificates, the certificate of the key first
    */
    public CardCertificate[] getCertificates () {
        return certificates.toArray (new CardCertificate[certificates.size ()]);
    } // getCertificates


    /**
    * @return  the key of the first key entry, null if there is none
    */
    public PrivateKey getPrivateKey () { return privateKey; }

} // KeyStoreReader
