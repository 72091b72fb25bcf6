package seltato;

/**
* Marks a class outside the universal types that encodes itself as ASN.1 (a named structure
* or an LDAP filter).
*/
public interface Asn1Encodable {
}
