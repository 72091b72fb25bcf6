package seltato;

import java.text.ParseException;

/**
 * SecRouterMsg asking for the permission certificate. It has no content.
 */
public class GetPermissionCertRequest extends SecRouterMessage {

    public GetPermissionCertRequest() {
    }

    /**
     * The content is not inspected; any elements in it are ignored.
     */
    public GetPermissionCertRequest(Asn1Sequence seq) throws ParseException {
        // nothing to do
    }

    @Override
    protected Asn1Tagged toTlv() {
        // Empty sequence under tag 0, the type parse maps here.
        return new Asn1Tagged(new Asn1Sequence(true), 0, false);
    }

    @Override
    public String getTypeName() {
        return "GetPermissionCertRequest";
    }
}
