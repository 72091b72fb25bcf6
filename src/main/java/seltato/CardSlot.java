package seltato;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.login.LoginException;

/**
 * A slot of a card reader with the card in it, or a software key in its place.
 * As sign unit it holds the state of a signature clearance: the PIN checks, the
 * periodic certificate check and the end of the clearance.
 */
public class CardSlot {

	private final CardManager manager;

	/** The connection to the card, null while the reader is released. */
	private CardConnection connection;

	private SmartCard card;

	/** The key of a software key or of a PKCS#11 token, null for a card. */
	PrivateKey softKey;

	/** The certificate of a software key or token. */
	CardCertificate softCertificate;

	/** The SunPKCS11 provider logged in to the token, null for a software key. */
	AuthProvider token;

	private SignatureCertCheckThread signatureCertCheck;

	/** End of the signature clearance, null while none is granted. */
	private Date clearanceEnd;

	/** The last OCSP response on the signature certificate. */
	private byte[] ocspResponse;

	/**
	 * @param manager
	 *            the card manager that opens the cards of the slot
	 */
	CardSlot(CardManager manager) {
		this.manager = manager;
	}

	/**
	 * @return the card in the slot, null if no card is open
	 */
	public SmartCard getCard() {
		return card;
	}

	/**
	 * Puts an opened card into the slot.
	 */
	void setCard(CardConnection connection, SmartCard card) {
		this.connection = connection;
		this.card = card;
	}

	/**
	 * Puts a software key, or the key of a token with its provider, into the
	 * slot.
	 */
	void setSoftKey(PrivateKey key, CardCertificate certificate, AuthProvider token) {
		softKey = key;
		softCertificate = certificate;
		this.token = token;
	}

	/**
	 * Closes the card reader, logs out of the token and empties the slot; a
	 * running certificate check ends.
	 */
	void release() {
		if (null != signatureCertCheck) {
			signatureCertCheck.stopChecking();
			signatureCertCheck = null;
		}
		if (null != connection) {
			connection.getReader().disconnect();
		}
		try {
			if (null != token) {
				token.logout();
			}
		} catch (LoginException e) {
			Logger.warning("Cannot log out of the PKCS#11 token: " + e.getMessage());
		}
		token = null;
		connection = null;
		card = null;
		softKey = null;
		softCertificate = null;
		clearanceEnd = null;
	}

	/**
	 * Verifies the PIN of the card in the slot.
	 *
	 * @param manager
	 *            the card manager of the slot
	 * @param withPin
	 *            false to verify no PIN
	 * @param pin
	 *            the PIN, null if it has been verified already
	 * @param eSign
	 *            true for the signature PIN, false for the PIN of the
	 *            authentication and decryption keys
	 * @throws SeltaToException
	 *             status 603 for a wrong PIN
	 */
	public void activate(CardManager manager, boolean withPin, String pin, boolean eSign) throws SeltaToException {
		if (!withPin || null == pin) {
			return;
		}
		final byte[] digits = pin.getBytes(StandardCharsets.US_ASCII);
		if (!eSign && card instanceof SignatureCard) {
			((SignatureCard) card).setQesPin(digits);
		} else if (card instanceof CertificateReader) {
			((CertificateReader) card).verifyPin(digits);
		} else {
			throw new SeltaToException(600, "There is no card with a PIN in " + this);
		}
	}

	/**
	 * Verifies the signature PIN, entered at the card reader.
	 *
	 * @throws SeltaToException
	 *             status 603 for a wrong PIN
	 */
	public void verifySignaturePin() throws SeltaToException {
		signatureCard().verifyPinSecret(null);
	}

	/**
	 * @return true if the decryption key (and with it the authentication key)
	 *         still waits for its PIN
	 */
	public boolean isDecryptionPinRequired() {
		return card instanceof SignatureCard && !((SignatureCard) card).isPinVerified();
	}

	/**
	 * Verifies the PIN of the decryption key.
	 *
	 * @param pin
	 *            the PIN entry, null to enter it at the card reader
	 * @throws SeltaToException
	 *             status 603 for a wrong PIN
	 */
	public void verifyDecryptionPin(PinCode pin) throws SeltaToException {
		signatureCard().setQesPinWithSecret(pin);
	}

	public SignatureCertCheckThread getSignatureCertCheck() {
		return signatureCertCheck;
	}

	public void setSignatureCertCheck(SignatureCertCheckThread signatureCertCheck) {
		this.signatureCertCheck = signatureCertCheck;
	}

	/**
	 * @param clearanceEnd
	 *            the end of the signature clearance, null when it has ended
	 */
	public void setClearanceEnd(Date clearanceEnd) {
		this.clearanceEnd = clearanceEnd;
	}

	/**
	 * Locks the sign unit: the card is reset, so it forgets every PIN
	 * verified, and opened again.
	 *
	 * @throws Exception
	 *             the card cannot be opened again
	 */
	public void lockSignUnit() throws Exception {
		card = manager.openCard(connection);
		Logger.info("The sign unit " + this + " is locked.");
	}

	/**
	 * Checks the signature certificate: its validity, whether a trusted
	 * authority issued it (the certificates the JDK trusts) and, if asked,
	 * whether it is revoked (OCSP, else CRL).
	 *
	 * @param requireOcsp
	 *            true to check the revocation
	 * @return the result
	 * @throws SignatureCardException
	 *             the check is not possible; retryable with status 313 if the
	 *             revocation status could not be obtained
	 */
	public RevocationResult[] checkSignatureCertificate(boolean requireOcsp) throws SignatureCardException {
		final X509Certificate cert;
		final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		final CertificateFactory factory;
		try {
			final byte[] der = card instanceof CertificateSource ? ((CertificateSource) card).readSignatureCertificate()
					: null;
			if (null == der) {
				throw new CertificateException("There is none.");
			}
			factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
						anchors.add(new TrustAnchor(ca, null));
					}
				}
			}
		} catch (Exception e) {
			throw new SignatureCardException(false, "Cannot read the signature certificate of " + this + ": " + e);
		}
		PKIXRevocationChecker checker = null;
		try {
			final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			final PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			if (requireOcsp) {
				checker = (PKIXRevocationChecker) validator.getRevocationChecker();
				checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY));
				params.addCertPathChecker(checker);
			}
			validator.validate(factory.generateCertPath(Collections.singletonList(cert)), params);
			if (null == checker) {
				return new RevocationResult[] { new RevocationResult(7, null) };
			}
			final byte[] ocsp = checker.getOcspResponses().get(cert);
			return new RevocationResult[] { new RevocationResult(null == ocsp ? 6 : 4, ocsp) };
		} catch (CertPathValidatorException e) {
			if (e.getReason() == PKIXReason.NO_TRUST_ANCHOR) {
				return new RevocationResult[] { new RevocationResult(1, null) };
			}
			if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
				final byte[] ocsp = checker.getOcspResponses().get(cert);
				return new RevocationResult[] { new RevocationResult(null == ocsp ? 5 : 3, ocsp) };
			}
			if (e.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
				throw new SignatureCardException(313, true, "The revocation status of the signature certificate in "
						+ this + " is not available: " + e.getMessage());
			}
			throw new SignatureCardException(false, "The signature certificate in " + this + " is not valid: "
					+ e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new SignatureCardException(false, "Cannot check the signature certificate in " + this + ": " + e);
		}
	}

	/**
	 * @param der
	 *            the OCSP response on the signature certificate
	 */
	public void storeOcspResponse(byte[] der) {
		ocspResponse = der;
		Logger.fine("OCSP response of " + ocspResponse.length + " bytes stored for " + this);
	}

	/**
	 * Reports a problem of the sign unit to the log.
	 *
	 * @param msg
	 *            the problem
	 */
	public void reportProblem(String msg) {
		Logger.error("Problem of the sign unit " + this + ": " + msg);
	}

	/**
	 * Called when the first certificate check of a clearance has a result.
	 */
	public void onRevocationChecked() {
		Logger.info("The certificate of " + this + " is checked; the sign unit is "
				+ (null == clearanceEnd ? "locked." : "cleared."));
	}

	/**
	 * Ends the use of the card by a clearance: without a clearance the card
	 * reader is released and watched until the card is inserted again.
	 */
	public void releaseCard() {
		if (null == clearanceEnd) {
			manager.startCardMonitor();
		}
	}

	/**
	 * @return the card as signature card
	 * @throws SeltaToException
	 *             the slot holds no signature card
	 */
	private SignatureCard signatureCard() throws SeltaToException {
		if (!(card instanceof SignatureCard)) {
			throw new SeltaToException(600, "There is no signature card in " + this);
		}
		return (SignatureCard) card;
	}

	@Override
	public String toString() {
		return null == connection ? "card slot without card reader" : "card slot " + connection.getSlot() + " of "
				+ connection.getReader().getDescription();
	}
}
