/*
 * Holds a list of permission certificates and a description, as a SecRouterMessage of type 1. Its
 * sequence has a nested sequence of octet strings at position 0, one per certificate, and the
 * description at position 1. Parsing fills an array from the nested sequence, and toTlv rebuilds
 * both in that layout under tag 1.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * SecRouterMsg with the permission certificates and the description
 * of the terminal's permission certificate.
 */
public class GetPermissionCertResponse extends SecRouterMessage {

    private byte[][] permissionCerts;
    private byte[] description;

    public GetPermissionCertResponse(Asn1Sequence seq) throws ParseException {
        Asn1Sequence certs = (Asn1Sequence)seq.get(0);
        // The array gets one slot per nested element; an empty nested sequence gives a zero-length
        // array, not null, and the first unreadable certificate aborts the whole parse.
        this.permissionCerts = new byte[certs.size()][];
        for (int i = 0; i < this.permissionCerts.length; i++) {
            try {
                this.permissionCerts[i] = ((Asn1OctetString)certs.get(i)).getBytes();
            } catch (IOException e) {
                throw new ParseException("Parsing of permission certs in GetPermissionCertResponse " +
                        "failed: " + e.getMessage(), 0);
            }
        }

        try {
            this.description = ((Asn1OctetString)seq.get(1)).getBytes();
        } catch (IOException e) {
            throw new ParseException("Parsing of the description of the terminal's permission cert " +
                    "in GetPermissionCertResponse failed: " + e.getMessage(), 0);
        }
    }

    @Override
    protected Asn1Tagged toTlv() {
        Asn1Sequence seq = new Asn1Sequence(true);
        Asn1Sequence certs = new Asn1Sequence(true);
        seq.add(certs);

        for (int i = 0; i < this.permissionCerts.length; i++) {
            certs.add(new Asn1OctetString(this.permissionCerts[i]));
        }

        seq.add(new Asn1OctetString(this.description));
        return new Asn1Tagged(seq, 1, false);
    }

    /**
     * Returns the internal array, so changes by a caller alter what toTlv later encodes.
     */
    public byte[][] getPermissionCerts() {
        return this.permissionCerts;
    }

    public byte[] getDescription() {
        return this.description;
    }

    @Override
    public String getTypeName() {
        return "GetPermissionCertResponse";
    }
}
