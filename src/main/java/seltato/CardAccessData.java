/*
 * Plain holder of smart card and certificate values: byte arrays for keys, certificates, hashes,
 * signature data and the challenge, strings for names, labels and descriptions, status flags and a
 * signature count. It has no logic; each accessor reads or writes one field directly, and getters
 * hand out the stored array or object itself rather than a copy, so a caller's change to it is
 * seen by every other holder of it. Setters exist only for publicKey, challenge, description,
 * hashValue, revoked, expired, entries and alias.
 */
package seltato;

import java.util.Vector;

/**
 * Holder of smart card and certificate data.
 */
public class CardAccessData {

    private byte[] publicKey;
    private KeyInfo keyInfo;

    private byte[] signatureCert;

    private byte[] certificateChain;
    private byte[] serialNumber;

    private byte[] issuerSignature;
    private byte[] publicKeyInfo;

    private byte[] hashValue;
    private byte[] signatureData;

    private boolean active;
    private byte[] challenge;

    private String name;

    private String subject;
    private String issuer;
    /**
     * Raw Vector, so element types are not checked at compile time; setEntries keeps the caller's
     * Vector itself.
     */
    private Vector entries;

    private String description;
    private boolean qualified;
    /**
     * Separate from hashValue: setHash writes hashValue, not this field.
     */
    private byte[] hash;
    private boolean revoked;
    private boolean expired;
    private int signatureCount;

    private String label;
    private String path;
    private String endpoint;
    private SecurityInfo[] securityInfos;

    private CertificateStore certificateStore;
    private boolean valid;
    private boolean locked;

    /**
     * Boxed, so getTimestamp can return null as distinct from any time value.
     */
    private Long timestamp;

    private boolean cancelled;
    private String alias;
    private String title;
    private String note;

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setPublicKey(byte[] value) {
        this.publicKey = value;
    }

    public byte[] getSignatureCert() {
        return this.signatureCert;
    }

    public byte[] getCertificateChain() {
        return this.certificateChain;
    }

    public byte[] getSerialNumber() {
        return this.serialNumber;
    }

    public byte[] getIssuerSignature() {
        return this.issuerSignature;
    }

    public byte[] getPublicKeyInfo() {
        return this.publicKeyInfo;
    }

    public byte[] getHashValue() {
        return this.hashValue;
    }

    public byte[] getSignatureData() {
        return this.signatureData;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] getChallenge() {
        return this.challenge;
    }

    /**
     * Protected, unlike the other getters, so only subclasses and this package can read the name.
     */
    protected String getName() {
        return this.name;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public void setDescription(String signatureCertDescription) {
        this.description = signatureCertDescription;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isQualified() {
        return this.qualified;
    }

    /**
     * The digest goes into hashValue, so it is read back with getHashValue.
     */
    public void setHash(byte[] digestValue) {
        this.hashValue = digestValue;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public boolean isRevoked() {
        return this.revoked;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public int getSignatureCount() {
        return this.signatureCount;
    }

    public String getLabel() {
        return this.label;
    }

    public String getPath() {
        return this.path;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * Returns the array itself, so replacing an element through it changes this holder's content.
     */
    public SecurityInfo[] getSecurityInfos() {
        return this.securityInfos;
    }

    public void setEntries(Vector entries) {
        this.entries = entries;
    }

    public CertificateStore getCertificateStore() {
        return this.certificateStore;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return this.title;
    }

    public String getNote() {
        return this.note;
    }
}
