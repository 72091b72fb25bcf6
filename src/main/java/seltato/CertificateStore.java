package seltato;

/**
 * The certificates that belong to a card, held by {@link CardAccessData}.
 */
public class CertificateStore {
}
