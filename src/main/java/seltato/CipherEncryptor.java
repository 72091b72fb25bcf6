package seltato;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Random;

/**
 * Builds an encrypted envelope whose content key can be recovered with any one of the given
 * certificates.
 */
public class CipherEncryptor {


   /**
    * Encrypt data with a key for each given certificate. Use the PRNG for generating a secret
    * key.
    *
    * @param data The data that will be encrypted by a secret key. The output contains also the
    *             encrypted secret key for each given certificate.
    * @param certs The encryption is performed so that any of the given certificates can decrypt
    *              the data.
    * @param prng The PRNG used for generating the secret key and the IV.
    *             If <code>null</code>, then a default PRNG is used.
    * @param cipherId The ID of the cipher to be used for the encryption:
    *             0 = 3DES
    *             3 = AES128
    *             4 = AES192
    *             5 = AES256
    * @return The encoded envelope.
    * @throws SeltaToException The parsing or encoding failed or cipherId is not supported.
    */
   public static byte[] encrypt(byte[] data, byte[][] certs, Random prng, int cipherId) throws
      SeltaToException {

      try {
         EncryptedPayload encryptedPayload = createEncryptedPayload(data, certs, prng, cipherId);

         // Wraps the encrypted payload with its content-type identifier before encoding.
         Asn1ObjectIdentifier oid = new Asn1ObjectIdentifier(Asn1ObjectIdentifier.CONTENT_TYPE_OID);
         PayloadParser enveloped = new PayloadParser(oid, encryptedPayload);
         return enveloped.encode();

      } catch (ParseException e) {
         Logger.logException(e);
         throw new SeltaToException("Parse error during encryption: "+e.getMessage());
      } catch (IOException e) {
         Logger.logException(e);
         throw new SeltaToException("IO error during encryption: "+e.getMessage());
      }
   }


   private static EncryptedPayload createEncryptedPayload(byte[] data, byte[][] certs, Random prng, int cipherId)
      throws IOException, ParseException, SeltaToException{

      CardCertificate[] certificates;
      certificates = new CardCertificate[certs.length];

      //create Certificates from the given binary certs
      for (int i = 0; i < certs.length; i++) {
         certificates[i] = new CardCertificate(certs[i]);
      }

      Asn1ObjectIdentifier algorithm = new Asn1ObjectIdentifier(Asn1ObjectIdentifier.
         ALGORITHM_OID);

      // fall back to a default PRNG if none was supplied
      if (null == prng) {
         Logger.log(
            "No PRNG supplied. Only weak random numbers are available for encryption. Call SecSigner.setCollectRandom(true) and SecSigner.initSignUnits() before this encryption in order to get better random numbers.");
         // A SecureRandom replaces the missing PRNG, and the log message points to the better
         // source.
         prng = new SecureRandom();
      }
      RandomSource random = new RandomSource(prng);

      int keyByteLen;
      int ivByteLen;

      // Key length follows the cipher. AES uses its 16-byte block as IV, and 3DES uses its 8-byte
      // block with a 24-byte key.
      switch (cipherId) {
         case 3: //AES 128
            keyByteLen = 16;
            ivByteLen = 16;
            break;
         case 4: //AES 192
            keyByteLen = 24;
            ivByteLen = 16;
            break;
         case 5: //AES 256
            keyByteLen = 32;
            ivByteLen = 16;
            break;
         case 0:  //3DES
         {
            keyByteLen = 24;
            ivByteLen = 8;
            break;
         }
         default:  //unsupported cipher
         {
            // encrypt turns this ParseException into a SeltaToException. The cipher ID also serves
            // as the error offset.
            throw new ParseException("Unsupported cipher ID "+cipherId, cipherId);
         }
      }

      // A fresh key and IV are drawn on each call, key first, from the same generator.
      byte[] key = new byte[keyByteLen];
      random.nextBytes(key);

      byte[] iv = new byte[ivByteLen];
      random.nextBytes(iv);

      return new EncryptedPayload(cipherId, certificates, algorithm, data,
                                                          key, iv);
   }

}
