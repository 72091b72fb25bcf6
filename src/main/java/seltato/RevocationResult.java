package seltato;

/**
* Result of the revocation check of a certificate.
*/
public class RevocationResult {

    private final int state;
    private final byte[] response;

    /**
    * Constructor
    *
    * @param   state      one of the states: 1 not issued by a trusted CA, 2 unknown at the trust
    *                     center, 3 revoked (OCSP), 4 valid (OCSP), 5 revoked (CRL), 6 valid (CRL),
    *                     7 issued by a trusted CA, not checked
    * @param   response   the DER encoded OCSP response, null if there is none
    */
    public RevocationResult (int state, byte[] response) {
        this.state    = state;
        this.response = response;
    } // RevocationResult


    public int getState () { return state; }

    /**
    * @return  the DER encoded OCSP response, null if there is none
    */
    public byte[] getResponse () { return response; }

} // RevocationResult
