/*
 * Drives an ID card through a CardConnection: when the constructor is asked to sign, it runs PACE
 * with the given PIN, resets the session and selects the long application identifier.
 * establishPace uses the reader's own PACE when the ComfortReader flags offer it. Otherwise doPace
 * runs the exchange in software: it reads EF.CardAccess, sends MSE SET, performs four GENERAL
 * AUTHENTICATE steps and derives encryption and MAC keys with kdf, and establishPace then installs
 * secure messaging from them. performTerminalAuth, initTerminalAuth and performChipAuth build
 * their commands through the shared static helpers sendMseSet and generalAuthenticate.
 * selectedState is shared by the selection methods and resetSession.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Models access to the German eID, aka Neuer Personalausweis, aka nPA.
 * <p>
 * Supports PACE (through a comfort reader or in software), EAC terminal
 * and chip authentication, and the eSign application.
 */
public class NpaCard extends AbstractCard implements CertificateReader, CardOperations, CardInfo {

	/**
	 * Set to 1 once selectApplication has selected the short identifier. resetSession and
	 * selectFullApplication set it back to 0, so the next selectApplication sends its SELECT
	 * again.
	 */
	private int selectedState = 0;

    /**
     * Short identifier sent by selectApplication. Its ten bytes are also the last ten bytes of
     * eSignFullAid.
     */
    private static final byte[] eSignAid = {
    	(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E
    };
    /**
     * Long identifier sent by selectFullApplication: five leading bytes followed by the same ten
     * bytes as eSignAid.
     */
    private static final byte[] eSignFullAid = {
    	(byte) 0xE8, 0x28, (byte) 0xBD, 0x08, 0x0F,
    	(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E
    };

	public NpaCard(CardConnection connection, boolean usedForSigning,
		String pin, CardReaderSpec spec) throws CardStatusException,
		SeltaToException {

		super(connection, (byte) 0x02, (byte) 0x04, (byte) 0x0C, false);
		// The cast has no type check, so getFlags must return a ComfortReader here or construction
		// fails with ClassCastException; supportsSecureKeypad checks with instanceof instead.
		ComfortReader flags = (ComfortReader) getFlags();
		boolean hasPACE = flags.supportsPace();
		boolean hasEidFunc = flags.supportsEid();
		boolean hasESign = flags.supportsEsign();
		Logger.log("Reader supports PACE with secure PIN entry: " + hasPACE);
		Logger.log("Reader supports the eID function by itself: " + hasEidFunc);
		Logger.log("Reader supports the eSign function: " + hasESign);

		// Without signing the constructor only logs the reader's capabilities and runs no PACE.
		if (usedForSigning) {
			if (!hasESign) {
				throw new SeltaToException("A comfort card reader is " +
					"required to create electronic signatures using the " +
					"ID card.");
			}
			if (null != spec) {
				spec.reportProgress(Messages.get(10280112));
			}
			PinCredentials pinCred = new PinCredentials(pin);
			// PACE with the constructor's PIN, an empty AuthorizationTemplate and no chat. Any
			// failure surfaces as SeltaToException from establishPace.
			establishPace(new AuthorizationTemplate(),
				pinCred, null);
			// resetSession clears selectedState and applies a null secure messaging configuration
			// before the super reset. selectFullApplication then sends the long identifier, and
			// only after that does completeInitialization run.
			resetSession();
			selectFullApplication();
			completeInitialization();
		}
	}

	/**
	 * The chat argument reaches only the reader's performPace, because doPace takes no chat. The
	 * template may be null, as setPin and verifyPin pass it, and sendMseSet then writes no
	 * template bytes.
	 */
	public AuthResult establishPace(AuthorizationTemplate template,
		Credential credential, byte[] chat) throws SeltaToException {

		//select proper path (comfort reader vs library pace)
		ComfortReader flags = (ComfortReader) getFlags();
		boolean hasPACE = flags.supportsPace();
		AuthResult pace;
		try {
			if (hasPACE) {
				pace = flags.performPace(template, credential, chat);
			} else {
				pace = doPace(template, credential);
			}
		} catch (Exception e) {
			Logger.logException(e);
			throw new SeltaToException("PACE failed: " + e.getMessage());
		}
		if (hasPACE) {
			Logger.fine("No secure messaging started after PACE, since "
				+ "the tunnel provided by the comfort card reader will "
				+ "be used.");
		} else {
			// Only the software path installs secure messaging, built from the keys doPace
			// derived. pace cannot be null here, because doPace either returns a result or throws.
			applySecureMessaging(new SecureMessagingConfig(
				false,
				pace.getEncryptionKey(),
				pace.getEncryptionKey(),
				pace.getMacKey(),
				null,
				BigInteger.ZERO));
		}
		return pace;
	}

	private final AuthResult doPace(AuthorizationTemplate template,
		Credential credential) throws SeltaToException {

		//Read the PACE parameters from the card.
		byte[] cardAccessBytes;
		CardAccess cardAccess;
		try {
			// readCardAccess already wraps its own failures in SeltaToException, which passes
			// through this catch; only the ParseException from the CardAccess constructor is
			// rewrapped here.
			cardAccessBytes = readCardAccess();
			cardAccess = new CardAccess(cardAccessBytes);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new SeltaToException("Could not read EF.CardAccess: " +
				e.getMessage());
		}

		//Set MSE.
		try {
			// MSE SET with P1 0xC1 and P2 0xA4, the PACE OID and the credential's password type.
			// With no reference bytes, the data length is 2 plus the OID length, plus 3 for the 83
			// 01 type object, plus the encoded template length.
			sendMseSet(this,
				0xC1,
				0xA4,
				Asn1ObjectIdentifier.PACE_PROTOCOL,
				credential.getPasswordType(),
				null,
				null,
				-1,
				template,
				null);
		} catch (CardStatusException m) {
			throw new SeltaToException("Could not initialize PACE: " +
				m.getMessage());
		}

		//Read encrypted nonce and decrypt it.
		AuthResponse getNonceResponse;
		try {
			// Step 1 sends an empty data object. expectLe false makes generalAuthenticate use
			// class byte 0x10; only the token step and chip authentication pass true, which gives
			// 0x00.
			getNonceResponse = generalAuthenticate(
				this,
				false,
				new byte[0],
				1);
		} catch (Exception e) {
			throw new SeltaToException("Could not get the encrypted nonce " +
		    	"from the card during PACE: " + e.getMessage());
		}
		byte[] encryptedNonce = getNonceResponse.getEncryptedNonce();
		CipherKey passwordKey;
		try {
			// The password key comes from kdf over the credential's raw value with use id 3, so it
			// is 16 bytes, like the session keys.
			passwordKey = deriveKeyFromPassword(credential);
		} catch (AuthCheckException kc1) {
			throw new SeltaToException("Could not derive a key from the " +
				"password during PACE: " + kc1.getMessage());
		}
		ByteArrayOutputStream decryptedNonceOut = new ByteArrayOutputStream();
		CipherStream decryptedNonceCipherOut = new CipherStream(
			decryptedNonceOut,
			passwordKey,
			false,
			false);
		try {
			// passwordKey.getLength() zero bytes go into the cipher stream ahead of the card's
			// encrypted nonce. finish must follow before decryptedNonceOut holds the complete
			// plaintext.
			decryptedNonceCipherOut.write(new byte[passwordKey.getLength()]);
			decryptedNonceCipherOut.write(encryptedNonce);
			decryptedNonceCipherOut.finish();
		} catch (Exception e) {
			throw new SeltaToException("Could not decrypt the nonce from " +
		    	"the card during PACE: " + e.getMessage());
		}
		// Signum 1 reads the bytes as unsigned, so a nonce whose first byte is 0x80 still gives a
		// positive multiplier.
		BigInteger secretNonce = new BigInteger(1,
			decryptedNonceOut.toByteArray());

		//Exchange ephemeral keys for mapping.
		KeyPair ephemeralMapKeys;
		try {
			// The terminal's mapping key pair lives in the map domain taken from EF.CardAccess.
			// Its encoded public key is wrapped in tag 0x81 and sent as step 2.
			ephemeralMapKeys =
				cardAccess.getMapDomain().generateKeyPair();
		} catch (ParseException e) {
			throw new SeltaToException("Could not generate an ephemeral map "+
				"key pair during PACE: " + e.getMessage());
		}
		byte[] codedEphemeralMapKeys;
		try {
			codedEphemeralMapKeys =
				ephemeralMapKeys.getPublicKey().encode();
		} catch (IOException e) {
			throw new SeltaToException("Could not encode the ephemeral "+
				"map key pair during PACE: " + e.getMessage());
		}
		byte[] sentEphemeralMapKeys = new TlvNode(0x81, codedEphemeralMapKeys).encode();
		AuthResponse receivedEphemeralMapKeys;
		try {
			receivedEphemeralMapKeys = generalAuthenticate(
				this,
				false,
				sentEphemeralMapKeys,
				2);
		} catch (Exception e) {
			throw new SeltaToException("Could not send the ephemeral "+
				"map key pair to the card during PACE: " + e.getMessage());
		}
		EcPoint cardEphemeralMapKeys;
		EcPoint mapSharedPoint;
		try {
			// The card's mapping point is parsed in the same map domain. Combined with the
			// terminal's private map key, it gives the shared point used to build the new
			// generator.
			cardEphemeralMapKeys =
				new EcPoint(
					cardAccess.getMapDomain(),
					receivedEphemeralMapKeys.getMappingData());
			mapSharedPoint =
				cardAccess.getMapDomain().computeSharedPoint(
					ephemeralMapKeys.getPrivateKey(),
					cardEphemeralMapKeys);
		} catch (Exception e) {
			throw new SeltaToException("Could not perform key agreement with "+
				"the map keys during PACE: " + e.getMessage());
		}

		//Create map generator.
		EcPoint ephemeralGenerator;
		KeyPair ephemeralKeys;
		byte[] codedEphemeralKeys;
		try {
			// The new generator is the map generator multiplied by the decrypted nonce, plus the
			// shared point. It is set on the chip domain before generateKeyPair, so the key pair
			// made next and the later computeSharedSecret both use this generator rather than the
			// original one.
			ephemeralGenerator =
				cardAccess.getMapDomain().getGenerator().multiply(
					secretNonce).add(mapSharedPoint);
			cardAccess.getChipDomain().setGenerator(ephemeralGenerator);

			//Exchange ephemeral keys.
			ephemeralKeys = cardAccess.getChipDomain().generateKeyPair();
			codedEphemeralKeys = ephemeralKeys.getPublicKey().encode();
		} catch (Exception e) {
			throw new SeltaToException("Could not perform key agreement "+
				"during PACE: " + e.getMessage());
		}

		// Tag 0x83, framed the same way as the map key above.
		byte[] sentEphemeralKeys = new TlvNode(0x83, codedEphemeralKeys).encode();

		AuthResponse ephemeralKeyResponse;
		try {
			// Step 4 sends the terminal's ephemeral public key under tag 0x83 and reads the card's
			// key from the response.
			ephemeralKeyResponse = generalAuthenticate(
				this,
				false,
				sentEphemeralKeys,
				4);
		} catch (Exception e) {
			throw new SeltaToException("Could not send the ephemeral "+
				"key to the card during PACE: " + e.getMessage());
		}
		EcPoint cardEphemeralKeys;
		try {
			cardEphemeralKeys =
				new EcPoint(
					cardAccess.getChipDomain(),
					ephemeralKeyResponse.getEphemeralPublicKey());
		} catch (Exception e) {
			throw new SeltaToException("Could not parse the card's " +
				"ephemeral key during PACE: " + e.getMessage());
		}
		byte[] pointK;
		try {
			// pointK is the shared secret from the terminal's private key and the card's ephemeral
			// point. Both session keys are derived from it.
			pointK = cardAccess.getChipDomain().computeSharedSecret(
				ephemeralKeys.getPrivateKey(),
				cardEphemeralKeys);
		} catch (Exception e) {
			throw new SeltaToException("Could not perform last key agreement "+
				"during PACE: " + e.getMessage());
		}

		//Derive keys for secure messaging.
		CipherKey secureMessagingKeyEnc, secureMessagingKeyMac;
		try {
			// Both keys use kdf with no counter data; only the use id differs, 1 for encryption
			// and 2 for MAC, so the two keys differ even though the secret is the same.
			secureMessagingKeyEnc = deriveEncKey(pointK, null);
			secureMessagingKeyMac = deriveMacKey(pointK, null);
		} catch (Exception e) {
			throw new SeltaToException("Secure messaging key derivation " +
				"failed during PACE: " + e);
		}

		//Send an authentication token.
		MacEngine mac;
		byte[] message, sentAuthToken;
		byte[] idPicc;
		try {
			// The terminal's token is an 8-byte MAC, under the new MAC key, over the card's
			// ephemeral key encoded with the PACE OID. idPicc keeps that key's X coordinate for
			// the AuthResult.
			mac = new MacEngine(secureMessagingKeyMac);
			message = cardEphemeralKeys.encodeWithOid(
				new Asn1ObjectIdentifier(Asn1ObjectIdentifier.PACE_PROTOCOL));
			idPicc = cardEphemeralKeys.getXCoordinate();
		} catch (Exception e) {
			throw new SeltaToException("Could not prepare the auth token " +
				"during PACE: " + e.getMessage());
		}
		byte[] authToken = mac.computeMac(message, 8);

		// The data object is built by hand with a one-byte length: 85 08 followed by the eight MAC
		// bytes, ten bytes in all.
		sentAuthToken = new byte[authToken.length + 2];
		sentAuthToken[0] = (byte) 0x85;
		sentAuthToken[1] = (byte) authToken.length;
		System.arraycopy(
			authToken,
			0,
			sentAuthToken,
			2,
			authToken.length);
		AuthResponse authTokenResponse;
		try {
			// The final step uses class byte 0x00 and hands 56 to AuthResponse as the expected
			// data object tag.
			authTokenResponse = generalAuthenticate(
				this,
				true,
				sentAuthToken,
				56);
		} catch (Exception e) {
			throw new SeltaToException("Could not send the auth token " +
				"to the card during PACE: " + e.getMessage());
		}

		//Verify the card's authentication token and extract the auth refs.
		byte[] received = authTokenResponse.getAuthToken();
		byte[] authRef = authTokenResponse.getAuthReference();
		// Both references are only logged as text; they are still passed unchanged into the
		// returned AuthResult.
		if (null != authRef) {
			Logger.fine("Ignored auth ref from card " + new String(authRef));
		}
		byte[] carsRef = authTokenResponse.getPreviousAuthReference();
		if (null != carsRef) {
			Logger.fine("Ignored previous auth ref from card " + new String(carsRef));
		}
		byte[] expected;
		try {
			// The card's token must be the same 8-byte MAC computed over the terminal's own
			// ephemeral public key, the mirror image of the token the terminal sent.
			expected = ephemeralKeys.getPublicKey().encodeWithOid(
				new Asn1ObjectIdentifier(Asn1ObjectIdentifier.PACE_PROTOCOL));
		} catch (Exception e) {
			throw new SeltaToException("Could not prepare the card's auth " +
				"token comparison card during PACE: " + e.getMessage());
		}
		byte[] derivedCardAuthToken = mac.computeMac(expected, 8);

		// On a mismatch doPace throws before returning, so establishPace never reaches
		// applySecureMessaging with these keys.
		if (!ByteArray.bytesEqual(derivedCardAuthToken, received)) {
			throw new SeltaToException("Received wrong PACE auth token " +
		    	"from the card.");
		}

		// The result carries the raw EF.CardAccess bytes alongside idPicc, both session keys and
		// the two references.
		return new AuthResult(
			idPicc,
			cardAccessBytes,
			secureMessagingKeyEnc,
			secureMessagingKeyMac,
			authRef,
			carsRef);
	}

	public byte[] performTerminalAuth(AuthResult paceResult,
		CvCertificate[] chain) throws SeltaToException {

		/* Read and verify the certificate chain. */
		Logger.fine("Starting terminal authentication.");
		// Verification starts at the second-to-last certificate and works down to index 0; the
		// last entry is never sent. With three certificates, i takes the values 1 and 0; with one
		// or none, the loop body never runs and only the challenge is requested.
		for (int i = chain.length-2; i >= 0; i--) {
			CvCertificate cvc = chain[i];
			byte[] car = cvc.getCaReference();
            Logger.fine("Setting certificate authority reference \"" +
                new String(car) + "\" for CV cert verification.");
			try {
				// Each certificate's CA reference is set with P1 0x81 and P2 0xB6 as the 0x83
				// object. The data length is 2 plus the reference length, since no OID, password
				// type or key reference is given.
				sendMseSet(this,
					0x81,
					0xB6,
					null,
					0,
					car,
					null,
					-1,
					null,
					null);
			} catch (CardStatusException m) {
				throw new SeltaToException("Could not initialize the " +
					"verification of a CV certificate for terminal " +
					"authentication: " + m.getMessage());
			}
            Logger.fine("Having the card verify CV cert \"" +
                new String(cvc.getHolderReference()) + "\".");
			try {
				verifyCvCertificate(cvc);
			} catch (CardStatusException m) {
				Logger.logException(m);
				throw new SeltaToException("The card could not verify a CV "+
					"certificate during terminal authentication: "
					+ m.getMessage());
			}
		}

		/* Read the challenge. */
        Logger.fine("Requesting a challenge value from the card for " +
            "terminal authentication.");
		try {
			// The challenge is whatever data getChallenge received before the status word.
			return getChallenge();
		} catch (CardStatusException m) {
			throw new SeltaToException("Could not get a challenge value "+
				"from the card during terminal authentication: "
				+ m.getMessage());
		}
	}

	public void initTerminalAuth(byte[] terminalAuthDomainOid,
		byte[] authRef, byte[] signature, CvCertificate[] chain) throws
			SeltaToException {

		// chain[0] is taken as the terminal certificate; its holder reference goes in as the 0x83
		// reference.
		byte[] holderReference = chain[0].getHolderReference();

        Logger.fine("Initializing TA with terminal's public key \"" +
            new String(holderReference) + "\" " +
            HexUtil.toHex(terminalAuthDomainOid) + ".");
		try {
			// Besides the holder reference, terminalAuthDomainOid goes in the ephemeral key slot,
			// so sendMseSet wraps it in tag 0x91 with a one-byte length. authRef goes in the chat
			// slot and is copied raw with no tag.
			sendMseSet(this,
				0x81,
				0xA4,
				Asn1ObjectIdentifier.TA_PROTOCOL,
				-1,
				holderReference,
				terminalAuthDomainOid,
				-1,
				null,
				authRef);
		} catch (CardStatusException m) {
			throw new SeltaToException("Could not initialize terminal " +
				"authentication: " + m.getMessage());
		}

		/* Have the card verify the signature. */
        Logger.fine("Sending the terminal's signature to the card.");
		try {
			// The signature is checked only after the MSE SET has succeeded; a failure in either
			// step surfaces as SeltaToException.
			externalAuthenticate(signature);
		} catch (CardStatusException m) {
			throw new SeltaToException("Verification of the terminal's " +
				"signature by the card failed: " + m.getMessage());
		}
	}

	public ByteArrayPair performChipAuth(byte[] domainParamData)
		throws SeltaToException {

        Logger.fine("Initializing chip authentication.");
		try {
			// Only the CA OID is set, so the data length is 2 plus the OID length.
			sendMseSet(this,
				0x41,
				0xA4,
				Asn1ObjectIdentifier.CA_PROTOCOL,
				-1,
				null,
				null,
				-1,
				null,
				null);
		} catch (CardStatusException m) {
			throw new SeltaToException("Could not initialize chip " +
				"authentication: " + m.getMessage());
		}

		// Tag 0x80 wraps the data for chip authentication.
		byte[] sentKey = new TlvNode(0x80, domainParamData).encode();
		AuthResponse generalAuthenticateResponse;
		byte[] authToken;
		byte[] uncompressedCardEphemeralPublicKey;
		try {
			// expectLe true gives class byte 0x00; expected tag 66 controls how AuthResponse
			// parses the card's token and its ephemeral key.
			generalAuthenticateResponse = generalAuthenticate(
				this,
				true,
				sentKey,
				66);
			authToken = generalAuthenticateResponse.getChipAuthToken();
			uncompressedCardEphemeralPublicKey = generalAuthenticateResponse.getMappingData();
		} catch (Exception e) {
			throw new SeltaToException("Sending the ephemeral " +
				"terminal public key to the card for chip auth " +
				"failed: " + e.getMessage());
		}
		// A null configuration is applied, as resetSession does, after the response has been read
		// and before the pair of values is returned.
		applySecureMessaging(null);
		return new ByteArrayPair(authToken, uncompressedCardEphemeralPublicKey);
	}

	public static CipherKey deriveEncKey(byte[] secret, byte[] initCtr)
		throws AuthCheckException {

		// Same kdf as the password key, but with use id 1; deriveMacKey uses 2 and
		// deriveKeyFromPassword uses 3.
		byte[] encKeyData = kdf(secret, initCtr, 0x01);
		return new CipherKey(encKeyData);
	}
	public static CipherKey deriveMacKey(byte[] secret, byte[] initCtr)
		throws AuthCheckException {

		byte[] macKeyData = kdf(secret, initCtr, 0x02);
		return new CipherKey(macKeyData);
	}
	private final CipherKey deriveKeyFromPassword(Credential authObj)
		throws AuthCheckException {

		byte[] secret = kdf(authObj.getValue(), null, 0x03);
		return new CipherKey(secret);
	}
	// Key derivation: hash of secret, optional counter data and a 4-byte use id.
	private static byte[] kdf(byte[] secret, byte[] initCtr, int useId) {
		if (null == secret) {
			throw new NullPointerException("The shared secret for key " +
				"derivation is null.");
		}
		int secretLen = secret.length;
		int initCtrLen = (null == initCtr) ? 0 : initCtr.length;
		// The buffer is secret, then counter data, then four bytes of which only the last is set.
		// A 32-byte secret with no counter and use id 2 gives 36 bytes ending 00 00 00 02.
		byte[] x = new byte[secretLen + initCtrLen + 4];
		System.arraycopy(secret, 0, x, 0, secretLen);
		if (null != initCtr) {
			System.arraycopy(initCtr, 0, x, secretLen, initCtrLen);
		}
		x[x.length - 1] = (byte) useId;

		HashBuilder hasher = new HashBuilder();
		hasher.update(x);
		byte[] buf = hasher.digest();

		// Only the first 16 bytes of the digest are kept, so every derived key is 16 bytes long.
		byte[] result = new byte[16];
		System.arraycopy(buf, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Reads the raw contents of EF.CardAccess.
	 */
	private final byte[] readCardAccess() throws SeltaToException {
		try {
			// selectFile returns the size that readFile then reads. EF.CardAccess uses file id
			// 0x011C; readCardSecurity uses 0x011D with the same P1 and P2.
			int size = selectFile(0x011C, (byte) 0x02, (byte) 0x04);
			return readFile(size);
		} catch (Exception e) {
			throw new SeltaToException("Could not read EF.CardAccess: " +
				e.getMessage());
		}
	}

	/**
	 * Reads the raw contents of EF.CardSecurity.
	 */
	public byte[] readCardSecurity() throws SeltaToException {
		try {
			int size = selectFile(0x011D, (byte) 0x02, (byte) 0x04);
			return readFile(size);
		} catch (Exception e) {
			throw new SeltaToException("Could not read EF.CardSecurity: " +
				e.getMessage());
		}
	}

	@Override
	protected void resetSession() throws CardStatusException,
		SeltaToException {
		// State is cleared and secure messaging dropped before the super reset, so no later
		// selection relies on a stale selectedState.
		selectedState = 0;
		applySecureMessaging(null);
		super.resetSession();
	}

	@Override
	protected void reinitialize()
		throws CardStatusException, SeltaToException {
		// Reinitializing always ends on the long identifier, with selectedState left at 0.
		resetSession();
		selectFullApplication();
	}

	private final void selectApplication() throws CardStatusException,
		SeltaToException {

		// Skip the selection if the application is already selected.
		if (selectedState != 1) {
			byte[] cmd = new byte[5 + eSignAid.length];
			cmd[0] = (byte) 0x00;
			cmd[1] = (byte) 0xA4;
			cmd[2] = (byte) 0x04;
			cmd[3] = (byte) 0x0C;
			cmd[4] = (byte) eSignAid.length;
			System.arraycopy(eSignAid, 0, cmd, 5, eSignAid.length);
			byte[] rsp = sendCommand(cmd);
			if ((rsp[rsp.length - 2] != (byte) 0x90) ||
				(rsp[rsp.length - 1] != (byte) 0x00)) {
				throw new CardStatusException(
					rsp[rsp.length - 2],
					rsp[rsp.length - 1],
					Messages.get(13000069, HexUtil.toHex(eSignAid)));
			}
		}
		selectedState = 1;
	}

	private final void selectFullApplication() throws CardStatusException,
		SeltaToException {

		// Same SELECT layout, with length byte 15 and 20 bytes in all. Afterwards selectedState is
		// 0, so the next selectDefaultApplication sends the short identifier again.
		byte[] cmd = new byte[5 + eSignFullAid.length];
		cmd[0] = (byte) 0x00;
		cmd[1] = (byte) 0xA4;
		cmd[2] = (byte) 0x04;
		cmd[3] = (byte) 0x0C;
		cmd[4] = (byte) eSignFullAid.length;
		System.arraycopy(eSignFullAid, 0, cmd, 5, eSignFullAid.length);
		byte[] rsp = sendCommand(cmd);
		if ((rsp[rsp.length - 2] != (byte) 0x90) ||
			(rsp[rsp.length - 1] != (byte) 0x00)) {
			throw new CardStatusException(
				rsp[rsp.length - 2],
				rsp[rsp.length - 1],
				Messages.get(13000069, HexUtil.toHex(eSignFullAid)));
		}
		selectedState = 0;
	}

	@Override
	protected void selectDefaultApplication()
		throws SeltaToException, CardStatusException {
		// The default application is always the short identifier, selected through the cached
		// selectedState.
		selectApplication();
	}

	private final void resetRetryCounter(Credential authObj)
		throws CardStatusException, SeltaToException {

		Logger.log("Setting a new " + authObj.getLabel());
		byte[] pinValue = authObj.getValue();
		// The value goes in with the credential's password type as P2, after a zero byte and a
		// two-byte length. An 8-byte value gives 00 2C 02 type 00 00 08 followed by the eight
		// bytes, 15 bytes in all.
		int pinLen = pinValue.length;
		byte[] cmd = new byte[7 + pinLen];
		cmd[0] = (byte) 0x00;
		cmd[1] = (byte) 0x2C;
		cmd[2] = (byte) 0x02;
		cmd[3] = (byte) authObj.getPasswordType();
		cmd[4] = (byte) 0x00;
		cmd[5] = (byte) ((pinLen >> 8) & 0xFF);
		cmd[6] = (byte) (pinLen & 0xFF);
		System.arraycopy(pinValue, 0, cmd, 7, pinValue.length);
		byte[] rsp = sendCommand(cmd);
		if ((rsp[rsp.length - 2] != (byte) 0x90) ||
			(rsp[rsp.length - 1] != (byte) 0x00)) {
			throw new CardStatusException(
				rsp[rsp.length - 2],
				rsp[rsp.length - 1],
				"Reset retry counter failed");
		}
		return;
	}

	@Override
	public byte[] startAuthentication(byte[] msg, byte[] filter,
		boolean useCryptCb, byte[] pin) throws CardStatusException,
		SeltaToException {

		// Refused with message 13000074. signData, setCertificate, verifyCertificate and
		// decryptData throw the same message.
		throw new SeltaToException(Messages.get(13000074));
	}

	@Override
	protected byte[] transmit(byte[] cmd, byte[] filter,
		boolean useCryptCb, Transport transport, int timeout)
		throws CardStatusException, SeltaToException {
		// The filter argument is dropped; the other four are handed to the super overload
		// unchanged.
		return super.transmit(cmd, useCryptCb, transport, timeout);
	}

	@Override
	public byte[] signData(byte[] message) throws CardStatusException,
		SeltaToException {

		throw new SeltaToException(Messages.get(13000074));
	}

	@Override
	public byte[] getAuthenticationCertificate()
		throws CardStatusException, SeltaToException {

		// Returns null rather than throwing, so callers must allow for a missing certificate.
		Logger.info("nPA never has an auth cert.");
		return null;
	}

	@Override
	public void setCertificate(byte[] der) throws CardStatusException,
		SeltaToException {

		throw new SeltaToException(Messages.get(13000074));
	}

	@Override
	public void verifyCertificate(byte[] ber) throws CardStatusException,
		SeltaToException {

		throw new SeltaToException(Messages.get(13000074));
	}

	@Override
	public boolean needsTerminalPin() {
		return false;
	}

	@Override
	public byte[] decryptData(byte[] cipher) throws CardStatusException,
		SeltaToException {

		throw new SeltaToException(Messages.get(13000074));
	}

	@Override
	public void setPin(byte[] oldCanOrMrzOrCan, byte[] newCan)
		throws CardStatusException, SeltaToException {

		PinCredentials can;
		try {
			// PACE runs with the old value as the credential, so the new value is later sent
			// through whatever channel PACE established.
			establishPace(null, new PinCredentials(
				new String(oldCanOrMrzOrCan, "ISO-8859-1")), null);
			can = new PinCredentials(new String(newCan, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
		    throw new SeltaToException("ISO-8859-1 is unknown: " +
		    	e.getMessage());
		}

		try {
			// Any failure of the reset is logged and rethrown with the prefix "Setting a new PIN
			// failed: ".
			resetRetryCounter(can);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SeltaToException("Setting a new PIN failed: " +
				e.getMessage());
		}
	}

	@Override
	public String getCredentialName() {
		return "PIN";
	}

	/**
	 * Verifies the PIN by running PACE with it; secure messaging is on afterwards.
	 */
	@Override
	public void verifyPin(byte[] pin) throws CardStatusException,
		SeltaToException {

		// ISO-8859-1 maps each byte to exactly one char, so the credential string has pin.length
		// characters.
		establishPace(null, new PinCredentials(
			new String(pin, StandardCharsets.ISO_8859_1)), null);
	}

	@Override
	public void changePin(byte[] oldPin, byte[] newPin)
		throws CardStatusException, SeltaToException {

		// Changing uses the same path as setPin: the old PIN runs PACE, and the new PIN is written
		// with resetRetryCounter.
		setPin(oldPin, newPin);
	}

	public void verifyCvCertificate(CvCertificate cert)
		throws CardStatusException, SeltaToException {

		byte[] body = cert.getBody();
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		// Header 00 2A 00 BE, then a zero byte and a two-byte length before the certificate body.
		// A 300-byte body gives 00 01 2C.
		cmd.write(0x00);
		cmd.write(0x2A);
		cmd.write(0x00);
		cmd.write(0xBE);
		cmd.write(0x00);
		cmd.write((body.length >> 8) & 0xFF);
		cmd.write(body.length & 0xFF);
		cmd.write(body, 0, body.length);
		byte[] resp = sendCommand(cmd.toByteArray());
		byte sw1 = resp[resp.length - 2];
		byte sw2 = resp[resp.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != (byte) 0x00) {
			throw new CardStatusException(sw1, sw2,
				Messages.get(13000076));
		}
	}

	public void externalAuthenticate(byte[] taSignature)
		throws CardStatusException, SeltaToException {

		// A 64-byte signature gives the length bytes 00 00 40 and a 71-byte command. Any status
		// word other than 9000 throws.
		int sigLen = taSignature.length;
		byte[] cmd = new byte[7 + sigLen];
		cmd[0] = (byte) 0x00;
		cmd[1] = (byte) 0x82;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x00;
		cmd[5] = (byte) ((sigLen >> 8) & 0xFF);
		cmd[6] = (byte) (sigLen & 0xFF);
		System.arraycopy(taSignature, 0, cmd, 7, sigLen);
		byte[] rsp = sendCommand(cmd);
		if ((rsp[rsp.length - 2] != (byte) 0x90) ||
			(rsp[rsp.length - 1] != (byte) 0x00)) {
			throw new CardStatusException(rsp[rsp.length - 2],
				rsp[rsp.length - 1], "External authenticate failed");
		}
	}

	/**
	 * MSE SET command.
	 */
	public static void sendMseSet(SmartCard card, int p1, int p2,
		byte[] protocolOid, int passwordType, byte[] referenceBytes,
		byte[] ephemeralPubKey, int privateKeyRef,
		AuthorizationTemplate template, byte[] chat) throws
			CardStatusException, SeltaToException {

		// Calculate the overall length.
		int lenReference = 1;
		// A length of 1 is assumed when no reference bytes are given, which covers the 83 01 type
		// object that a positive passwordType writes.
		if (null != referenceBytes) {
			lenReference = referenceBytes.length;
		}

		int lenTemplate = 0;
		byte[] derTemplate = null;
		if (null != template) {
			derTemplate = template.encode();
			lenTemplate = derTemplate.length;
		}

		int lenEphemeralKey = 0;
		byte[] ephemeralKeyBytes = null;
		if (null != ephemeralPubKey) {
			int lenHeader = 2;
			// The ephemeral key gets a two-byte header, tag 0x91 and a one-byte length, so it adds
			// its length plus 2 to the data.
			lenEphemeralKey = lenHeader + ephemeralPubKey.length;
			ephemeralKeyBytes = new byte[lenEphemeralKey];
			ephemeralKeyBytes[0] = (byte) 0x91;
			ephemeralKeyBytes[1] = (byte) ephemeralPubKey.length;
			System.arraycopy(ephemeralPubKey, 0, ephemeralKeyBytes, 2,
				ephemeralPubKey.length);
		}

		int lenChat = 0;
		if (null != chat) {
			lenChat = chat.length;
		}

		//Length includes authorization (chat) and authentication terms
		//(auxiliary data).
		int lenData = (protocolOid == null ? 0 : 2 + protocolOid.length) +
            ((null == referenceBytes && passwordType <= 0) ? 0 : 2 + lenReference) +
			lenEphemeralKey + lenTemplate + lenChat + (privateKeyRef > 0 ? 3 : 0);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Command header, then a zero byte and the two-byte length. Objects follow in a fixed
		// order: OID, password type, reference, key reference, chat, ephemeral key, template.
		output.write(0x00);
		output.write(0x22);
		output.write(p1);
		output.write(p2);
		output.write(0x00);
		output.write((lenData >> 8) & 0xFF);
		output.write(lenData & 0xFF);

		if (protocolOid != null) {
			output.write(0x80);
			output.write(protocolOid.length);
			try {
				output.write(protocolOid);
			} catch (IOException e) {
				throw new SeltaToException("IOException from baos: " +
					e.getMessage());
			}
		}
		if (passwordType > 0) {
			output.write(0x83);
			output.write(1);
			output.write(passwordType);
		}
		if (null != referenceBytes) {
			output.write(0x83);
			output.write(lenReference);
			output.write(referenceBytes, 0, lenReference);
		}
		if (privateKeyRef > 0) {
			output.write(0x84);
			output.write(1);
			output.write(privateKeyRef);
		}
		if (lenChat > 0) {
			// The chat and the template are written exactly as given, without a tag added here, so
			// they must already be encoded.
			output.write(chat, 0, lenChat);
		}
		if (lenEphemeralKey > 0) {
			output.write(ephemeralKeyBytes, 0, lenEphemeralKey);
		}
		if (lenTemplate > 0) {
			output.write(derTemplate, 0, lenTemplate);
		}
		// Both 9000 and any 63Cx status word are accepted; every other status word throws.
		byte[] rsp = card.sendCommand(output.toByteArray());
		// 63Cx is a warning: the PIN of PACE has x tries left.
		if (((rsp[rsp.length - 2] != (byte) 0x90) ||
			(rsp[rsp.length - 1] != (byte) 0x00)) &&
			((rsp[rsp.length - 2] != (byte) 0x63) ||
			((rsp[rsp.length - 1] & 0xF0) != 0xC0))) {
			throw new CardStatusException(rsp[rsp.length - 2],
				rsp[rsp.length - 1], "MSE failed.");
		}
	}

	@Override
	protected void sendAuthCommand(int keyId, boolean useTerminalPin,
		Transport transport, int timeout)
			throws CardStatusException, SeltaToException {

		// Only the key reference is sent with P1 0x41 and P2 0xB6. keyId 2 gives 00 22 41 B6 00 00
		// 03 84 01 02; a keyId of 0 or below sends an empty data field.
		sendMseSet(this, 0x41, 0xB6, null, -1, null, null, keyId, null, null);
	}

	/*
	 * nPA GetChallenge.
	 * @throws CardStatusException
	 *             from sending the command or on failure.
	 * @throws SeltaToException
	 *             from sending the command.
	*/
	public byte[] getChallenge() throws CardStatusException,
		SeltaToException {

		// Short command 00 84 00 00 08 asking for eight bytes. The returned array holds all data
		// before the status word, whatever its length.
		byte[] cmd = new byte[5];
		cmd[0] = (byte) 0;
		cmd[1] = (byte) 0x84;
		cmd[2] = (byte) 0;
		cmd[3] = (byte) 0;
		cmd[4] = (byte) 8;
		byte[] response = sendCommand(cmd);
		int rlen = response.length;
		byte sw1 = response[rlen - 2];
		byte sw2 = response[rlen - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0x00) {
			throw new CardStatusException(sw1, sw2,
				"Could not get challenge from card.");
		}
		byte[] challenge = new byte[rlen - 2];
		System.arraycopy(response, 0, challenge, 0, rlen - 2);
		return challenge;
	}

	/**
	 * GENERAL AUTHENTICATE command.
	 */
	public static AuthResponse generalAuthenticate(SmartCard card,
		boolean expectLe, byte[] dataObjects, int expectedDoTag) throws
			CardStatusException, SeltaToException, ParseException {

		// The caller's data objects are wrapped in tag 0x7C. The command is then 7 header bytes
		// plus the wrapped data plus the trailing 7F FF, which is sent in both modes; expectLe
		// changes only the class byte.
		TlvNode tlv = new TlvNode(0x7C, dataObjects);
		byte[] dbuf = tlv.encode();
		int lenData = dbuf.length;

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(expectLe ? 0x00 : 0x10);
		output.write(0x86);
		output.write(0x00);
		output.write(0x00);
		output.write(0x00);
		output.write((lenData >> 8) & 0xFF);
		output.write(lenData & 0xFF);
		output.write(dbuf, 0, lenData);
		output.write(0x7F);
		output.write(0xFF);
		byte[] rsp = card.sendCommand(output.toByteArray());

		if ((rsp[rsp.length - 2] != (byte) 0x90) ||
			(rsp[rsp.length - 1] != (byte) 0x00)) {
			throw new CardStatusException(rsp[rsp.length - 2],
				rsp[rsp.length - 1], "GeneralAuthenticate failed.");
		}
		// Strip the status word.
		byte[] trimmedRsp = new byte[rsp.length - 2];
		System.arraycopy(rsp, 0, trimmedRsp, 0, rsp.length - 2);
		// The status word is removed before AuthResponse parses the remaining data for
		// expectedDoTag.
		return new AuthResponse(trimmedRsp, expectedDoTag);
	}
	@Override
	public byte[] sendCommand(byte[] cmd) throws SeltaToException {
		// The override only delegates to super, which lets the static helpers call it through a
		// SmartCard reference.
		return super.sendCommand(cmd);
	}

	@Override
	public String getCardName() {
		return "Personalausweis";
	}

	@Override
	public int getMaxRetries() {
		// getRetriesLeft returns this value when the card answers 9000.
		return 3;
	}

	/**
	 * Asks the card for the tries left of the PIN: MSE:Set AT for PACE with the PIN answers 63Cx
	 * once tries have been used.
	 *
	 * @return the tries left, 0 if the PIN is blocked
	 */
	@Override
	public int getRetriesLeft() throws SeltaToException {
		byte[] oid = Asn1ObjectIdentifier.PACE_PROTOCOL;
		// Short MSE SET, built without sendMseSet so the status word is not checked here. The
		// length byte is the OID length plus 5: 2 for the 80 header plus the OID, and 3 for 83 01
		// 03.
		byte[] rsp = sendCommand(ByteArrays.concat(ByteArrays.concat(new byte[] {
			0x00, 0x22, (byte) 0xC1, (byte) 0xA4, (byte) (oid.length + 5),
			(byte) 0x80, (byte) oid.length }, oid), new byte[] { (byte) 0x83, 0x01, 0x03 }));
		// Masking each byte with 0xFF stops sign extension, so status bytes 90 00 give 0x9000
		// rather than a negative value.
		int sw = (rsp[rsp.length - 2] & 0xFF) << 8 | rsp[rsp.length - 1] & 0xFF;
		// 9000 gives 3; 63C2 gives 2, the low nibble; any other word, for example 6A80, gives 0.
		return sw == 0x9000 ? getMaxRetries() : (sw & 0xFFF0) == 0x63C0 ? sw & 0x0F : 0;
	}

	@Override
	public int getMinPinLength() {
		// PIN and PUK lengths share the same range of 6 to 8.
		return 6;
	}

	@Override
	public int getMaxPinLength() {
		return 8;
	}

	@Override
	public int getPukMinLength() {
		return 6;
	}

	@Override
	public int getPukMaxLength() {
		return 8;
	}

	@Override
	public boolean supportsSecureKeypad() throws SeltaToException {
		ApduFlags flags = getFlags();
		// Any flag type other than ComfortReader reports false, while the constructor casts
		// without this check.
		if (flags instanceof ComfortReader) {
			return ((ComfortReader) flags).supportsPace();
		}
		return false;
	}

	@Override
	protected boolean requiresSecureMessaging() {
		// Always true, so the base class treats secure messaging as required for this card.
		return true;
	}

}
