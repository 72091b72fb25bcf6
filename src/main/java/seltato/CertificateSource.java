package seltato;

/**
* A card that delivers its X.509 certificates (DER).
*/
public interface CertificateSource {

    /**
    * @return  the qualified signature certificate, null if the card has none
    */
    public byte[] readSignatureCertificate () throws SeltaToException;

    /**
    * @return  the attribute certificates, null if the card has none
    */
    public byte[][] readAttributeCertificates () throws SeltaToException;

    /**
    * @return  the authentication certificate
    */
    public byte[] readAuthCertificate () throws SeltaToException;

} // CertificateSource
