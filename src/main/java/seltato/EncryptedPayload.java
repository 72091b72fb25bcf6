package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
* CMS EnvelopedData (RFC 5652) with one KeyTransRecipientInfo per recipient certificate:
* <pre>
* EnvelopedData ::= SEQUENCE {
*      version              INTEGER 0,
*      recipientInfos       SET OF SEQUENCE {
*                               version INTEGER 0,
*                               rid SEQUENCE { issuer Name, serialNumber INTEGER },
*                               keyEncryptionAlgorithm AlgorithmIdentifier,
*                               encryptedKey OCTET STRING },
*      encryptedContentInfo SEQUENCE {
*                               contentType id-data,
*                               contentEncryptionAlgorithm SEQUENCE { OID, iv OCTET STRING },
*                               encryptedContent [0] IMPLICIT OCTET STRING } }
* </pre>
* The content is encrypted in CBC mode with PKCS#5 padding, the content key with RSA PKCS#1 v1.5.
*/
public class EncryptedPayload extends Asn1Object {

//  Constants

    /** id-data 1.2.840.113549.1.7.1 */
    private static final byte[] DATA_OID = {
        0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x07, 0x01 };

    /** content encryption algorithms by cipher ID */
    private static final byte[][] CONTENT_ALGORITHMS = {
        { 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x03, 0x07 },   // 0: des-ede3-cbc
        null, null,
        { 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01, 0x02 },          // 3: aes128-CBC
        { 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01, 0x16 },          // 4: aes192-CBC
        { 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01, 0x2A } };        // 5: aes256-CBC


//  Attributes

    private final Asn1Sequence sequence;
    private final Asn1Sequence recipients;
    private final Asn1ObjectIdentifier contentAlgorithm;
    private final byte[] iv;
    private final byte[] encryptedContent;


//  Constructors

    /**
    * Constructor: encrypts the data and the content key for every recipient
    *
    * @param   cipherId     the content cipher: 0 = 3DES, 3 = AES128, 4 = AES192, 5 = AES256
    * @param   recipients   the certificates whose keys can open the envelope
    * @param   algorithm    the key encryption algorithm (rsaEncryption)
    * @param   data         the content
    * @param   key          the content key
    * @param   iv           the IV
    * @exception   ParseException   if a certificate name cannot be decoded
    * @exception   SeltaToException   if the encryption fails
    */
    public EncryptedPayload (int cipherId, CardCertificate[] recipients, Asn1ObjectIdentifier algorithm,
                             byte[] data, byte[] key, byte[] iv) throws ParseException, SeltaToException {
        this (encrypt (cipherId, recipients, algorithm, data, key, iv));
    } // EncryptedPayload


    /**
    * Constructor
    *
    * @param   sequence   the EnvelopedData
    * @exception   ParseException   if it is not an EnvelopedData with key transport recipients
    */
    public EncryptedPayload (Asn1Sequence sequence) throws ParseException {
        this.sequence = sequence;
        recipients = (Asn1Sequence)sequence.get (1);

        Asn1Sequence contentInfo = (Asn1Sequence)sequence.get (2);
        Asn1Sequence algorithm   = (Asn1Sequence)contentInfo.get (1);
        contentAlgorithm = (Asn1ObjectIdentifier)algorithm.get (0);
        iv               = ((Asn1OctetString)algorithm.get (1)).content;
        encryptedContent = ((Asn1OctetString)((Asn1Tagged)contentInfo.get (2)).getObject (4)).content;
    } // EncryptedPayload


    private static Asn1Sequence encrypt (int cipherId, CardCertificate[] certificates,
                                         Asn1ObjectIdentifier algorithm, byte[] data, byte[] key,
                                         byte[] iv) throws ParseException, SeltaToException {
        Asn1Sequence recipientInfos = new Asn1Sequence (false);
        Asn1Sequence contentInfo    = new Asn1Sequence (true);
        try {
            for (CardCertificate certificate : certificates) {
                Cipher rsa = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
                rsa.init (Cipher.ENCRYPT_MODE, certificate.getPublicKey ());

                Asn1Sequence rid = new Asn1Sequence (true);
                rid.add (Asn1Reader.read (certificate.getIssuer ().getEncoded ()));
                rid.add (new Asn1Integer (certificate.getSerialNumber ()));
                Asn1Sequence keyAlgorithm = new Asn1Sequence (true);
                keyAlgorithm.add (algorithm);
                keyAlgorithm.add (new Asn1Primitive (5, new byte[0]));

                Asn1Sequence recipient = new Asn1Sequence (true);
                recipient.add (new Asn1Integer (BigInteger.ZERO));
                recipient.add (rid);
                recipient.add (keyAlgorithm);
                recipient.add (new Asn1OctetString (rsa.doFinal (key)));
                recipientInfos.add (recipient);
            }

            Cipher cipher = getContentCipher (cipherId, Cipher.ENCRYPT_MODE, key, iv);

            Asn1Sequence contentAlgorithm = new Asn1Sequence (true);
            contentAlgorithm.add (new Asn1ObjectIdentifier (CONTENT_ALGORITHMS[cipherId]));
            contentAlgorithm.add (new Asn1OctetString (iv));
            contentInfo.add (new Asn1ObjectIdentifier (DATA_OID));
            contentInfo.add (contentAlgorithm);
            contentInfo.add (new Asn1Tagged (new Asn1OctetString (cipher.doFinal (data)), 0, true));
        } catch (GeneralSecurityException e) {
            throw new SeltaToException ("Encryption failed: " + e.getMessage ());
        }

        Asn1Sequence envelope = new Asn1Sequence (true);
        envelope.add (new Asn1Integer (BigInteger.ZERO));
        envelope.add (recipientInfos);
        envelope.add (contentInfo);
        return envelope;
    } // encrypt


    /**
    * @param   cipherId   the content cipher: 0 = 3DES, else AES
    * @param   mode       Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
    * @return  the content cipher in CBC mode with PKCS#5 padding, set up with key and IV
    */
    private static Cipher getContentCipher (int cipherId, int mode, byte[] key, byte[] iv)
                                           throws GeneralSecurityException {
        String name = cipherId == 0 ? "DESede" : "AES";
        Cipher cipher = Cipher.getInstance (name + "/CBC/PKCS5Padding");
        cipher.init (mode, new SecretKeySpec (key, name), new IvParameterSpec (iv));
        return cipher;
    } // getContentCipher



//  Methods

    public int getRecipientCount () { return recipients.size (); }


    /**
    * @return  the issuer and serial number of a recipient certificate
    */
    private Asn1Sequence getRecipientId (int index) {
        return (Asn1Sequence)((Asn1Sequence)recipients.get (index)).get (1);
    } // getRecipientId


    /**
    * @param   index   the recipient
    * @return  the issuer of the recipient certificate
    */
    public X500Principal getIssuer (int index) {
        return new X500Principal (getRecipientId (index).get (0).encode ());
    } // getIssuer


    /**
    * @param   index   the recipient
    * @return  the serial number of the recipient certificate
    */
    public BigInteger getSerialNumber (int index) {
        return ((Asn1Integer)getRecipientId (index).get (1)).getValue ();
    } // getSerialNumber


    /**
    * @param   index   the recipient
    * @return  the content key, encrypted for the recipient
    */
    public byte[] getEncryptedKey (int index) {
        return ((Asn1OctetString)((Asn1Sequence)recipients.get (index)).get (3)).content;
    } // getEncryptedKey


    /**
    * Decrypt the content with the cipher named by the content encryption algorithm.
    *
    * @param   contentKey   the content key, decrypted by a recipient
    * @return  the content
    * @exception   ParseException   if the content encryption algorithm is not supported
    * @exception   GeneralSecurityException   if the key or the padding is wrong
    */
    public byte[] decrypt (byte[] contentKey) throws ParseException, GeneralSecurityException {
        for (int cipherId = 0; cipherId < CONTENT_ALGORITHMS.length; cipherId++) {
            if (null != CONTENT_ALGORITHMS[cipherId] && contentAlgorithm.isEqual (CONTENT_ALGORITHMS[cipherId])) {
                return getContentCipher (cipherId, Cipher.DECRYPT_MODE, contentKey, iv).doFinal (encryptedContent);
            }
        }
        throw new ParseException ("Unsupported content encryption algorithm " + contentAlgorithm.getId (), 0);
    } // decrypt



//  Overridden methods

    @Override
    public void writeTo (OutputStream out) throws IOException {
        sequence.writeTo (out);
    } // writeTo


    @Override
    public long getValueLength () { return sequence.getValueLength (); }


    @Override
    public long getEncodedLength () { return sequence.getEncodedLength (); }

} // EncryptedPayload
