package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Signature card following the HPC spec, used for the health professional
 * card (HBA) and the electronic health card (eGK).
 */
public class SignatureCard extends SmartCard implements SignatureCapable, CertificateReader, PinManaging, Identifiable, Restorable,
		Decipherable, CertificateSource, CardInfo {

	/** Starcos image ID of a single signature HBA. */
	private static final byte EGK_IMAGE_ID_A[] = { 0x02, 0x00, 0x00, 0x0B };
	/** Starcos image ID of a batch signature HBA. */
	private static final byte EGK_IMAGE_ID_B[] = { 0x02, 0x00, 0x00, 0x0C };
	/** Starcos image ID of a single signature HBA. */
	private static final byte STARCOS_IMAGE_ID_C[] = { 0x00, (byte) 0xC0, (byte) 0x9B, 0x0B };
	/** Starcos image ID of a batch signature HBA. */
	private static final byte STARCOS_IMAGE_ID_D[] = { 0x00, (byte) 0xC0, (byte) 0x9B, 0x0C };

	/**
	 * True if the card provides the HPC spec version file, which is how an
	 * eGK is told apart.
	 */
	private boolean egk;

	/** The card type. */
	private int cardType = 1;

	/** True if the card can create several signatures per PIN entry. */
	private boolean multiSignature;
	/** The pin reference. */
	private byte pinReference;
	/** The pin set. */
	private boolean pinSet = false;

	/** Card version read from the auth certificate. */
	protected int cardVersion = 0;

	/** The selected state. */
	private int selectedState = 0;

	/**
	 * Creates a new instance of a signature card, using the card connection
	 * interface.
	 *
	 * @param conn
	 *            the conn
	 * @return the signature card
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public static SignatureCard create(CardConnection conn) throws CardStatusException, SeltaToException {
		// This probe instance is built only to count signatures per PIN entry and is dropped when
		// a MultiSignatureCard is returned. Its constructor already selects applications and reads
		// card data, so a multi signature card is queried twice.
		SignatureCard card = new SignatureCard(conn, false);

		// Create the actual card object with specific multi signature
		// capabilities.
		int maxQes = card.detectMultiSignature(conn);
		// The count is 1 whenever every detection path fails. A count of 0, read from the card,
		// also keeps the plain card.
		Logger.info("This HBA allows to create " + maxQes + " qualified signatures per PIN entry.");
		if (maxQes > 1) {
			// The probe's multiSignature flag is true only after the image ID fallback has read an
			// image ID. On the first detection path it stays false, and the subclass is then built
			// with false.
			return new MultiSignatureCard(conn, maxQes, card.isMultiSignatureCard());
		}

		return card;
	}

	/**
	 * Creates a new instance of SignatureCard.
	 *
	 * @param conn
	 *            the conn
	 * @param multiSignature
	 *            the multi signature
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected SignatureCard(CardConnection conn, boolean multiSignature) throws CardStatusException, SeltaToException {
		super(conn);
		// This runs while egk is still false, so the root is selected through the base class
		// logic.
		selectSignatureApplication();
		// supportsHpcSpec selects the root again, which resets selectedState to 0. egk must be
		// assigned before pinReference below, which depends on it.
		egk = supportsHpcSpec();
		this.multiSignature = multiSignature;
		// The PIN reference is 6 for multi signature, 2 for an eGK and 1 otherwise. On the probe,
		// detectStarcosMultiSignature may later overwrite it with 6.
		pinReference = multiSignature ? (byte) 6 : egk ? (byte) 2 : (byte) 1;
		cardType = detectCardType();
	}

	/**
	 * Select the root master file on the smart card. On an eGK a dedicated
	 * select command is sent, otherwise the base class logic is used.
	 *
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	@Override
	protected void selectRootDirectory() throws CardStatusException, SeltaToException {
		// Any root selection invalidates the cached application state, so the next application
		// select sends its SELECT again.
		selectedState = 0;
		if (egk) {
			// This is SELECT by DF name with no data field. P2 0x0C asks for no response data.
			final byte[] regularRoot = new byte[4];
			regularRoot[0] = 0x00;
			regularRoot[1] = (byte) 0xA4;
			regularRoot[2] = 0x04;
			regularRoot[3] = 0x0C;
			byte[] resp = sendCommand(regularRoot);
			// The status word is the last two bytes of the response, and only 90 00 counts as
			// success.
			if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0x00) {
				throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1],
						"Could not select the root directory on the eGK.");
			}
		} else {
			super.selectRootDirectory();
		}
	}

	/**
	 * Select the signature application DF.
	 *
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected void selectApplication() throws CardStatusException, SeltaToException {
		// Do not select again, if it has been selected successfully before.
		if (selectedState == 1) {
			return;
		}

		// selectedState is 0 for root or unknown, 1 for this application and 2 for the signature
		// application. Switching between the two applications always passes through the root.
		selectRootDirectory();

		// 11 bytes: 4 header bytes, Lc 6 and the 6-byte DF name. There is no Le, because P2 is
		// 0x0C.
		byte[] dgnselSignature = new byte[11];
		dgnselSignature[0x00] = 0x00;
		dgnselSignature[0x01] = (byte) 0xA4;
		dgnselSignature[0x02] = 0x04;
		dgnselSignature[0x03] = 0x0C;
		dgnselSignature[0x04] = 0x06; // length of DF name
		dgnselSignature[0x05] = (byte) 0xD2;
		dgnselSignature[0x06] = 0x76;
		dgnselSignature[0x07] = 0x00;
		dgnselSignature[0x08] = 0x00;
		dgnselSignature[0x09] = 0x66;
		dgnselSignature[0x0A] = 0x01;

		byte[] resp = sendCommand(dgnselSignature);
		if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0x00) {
			throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], Messages.get(13000045));
		}
		// The state is set only after 90 00, so a failed select is retried on the next call.
		selectedState = 1;
	}

	/**
	 * Select application SigG in the eGK root.
	 *
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private void selectSignatureApplication() throws CardStatusException, SeltaToException {

		if (selectedState == 2) {
			return;
		}

		selectRootDirectory();

		// 15 bytes: 4 header bytes, Lc 0x0A and the 10-byte DF name.
		byte[] sigg = new byte[15];
		sigg[0x00] = 0x00;
		sigg[0x01] = (byte) 0xA4;
		sigg[0x02] = 0x04;
		sigg[0x03] = 0x0C;
		sigg[0x04] = 0x0A; // length of DF name
		sigg[0x05] = (byte) 0xA0;
		sigg[0x06] = 0x00;
		sigg[0x07] = 0x00;
		sigg[0x08] = 0x01;
		sigg[0x09] = 0x67;
		sigg[0x0A] = 0x45;
		sigg[0x0B] = 0x53;
		sigg[0x0C] = 0x49;
		sigg[0x0D] = 0x47;
		sigg[0x0E] = 0x4E;

		byte[] resp = sendCommand(sigg);
		if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0x00) {
			throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1],
					Messages.get(13000044));
		}
		selectedState = 2;
	}

	/**
	 * Detect the card type from the leading bytes of the card number.
	 *
	 * @return the detected card type
	 */
	private int detectCardType() {
		final byte number[] = getCardNumber();
		Logger.info("HBA/eGK card number: " + HexUtil.toHex(number));

		// Each pattern is compared against the leading six bytes of the number. The returned codes
		// are the ones getCardName switches on.
		final byte cardnum[] = number == null ? null : Arrays.copyOf(number, Math.min(6, number.length));
		byte[] dgnA = { (byte) 0x80, 0x27, 0x60, 0x01, 0x08, 0x15 };
		byte[] dgnPsychA = { (byte) 0x80, 0x27, 0x60, 0x01, 0x08, 0x16 };
		byte[] dgnB = { (byte) 0x80, 0x27, 0x60, 0x01, 0x09, 0x15 };
		byte[] dgnPsychB = { (byte) 0x80, 0x27, 0x60, 0x01, 0x09, 0x16 };
		byte[] dgnDoctorB = { (byte) 0x80, 0x27, 0x60, 0x01, 0x10, 0x16 };
		byte[] medisignA = { (byte) 0x92, 0x76, 0x00, 0x35, 0x31, 0x11 };
		byte[] medisignPsych = { (byte) 0x92, 0x76, 0x00, 0x35, 0x32, 0x10 };
		byte[] medisignB = { (byte) 0x92, 0x76, 0x00, 0x35, 0x32, 0x11 };

		if (ByteArray.bytesEqual(cardnum, dgnA)) {
			return 3;
		} else if (ByteArray.bytesEqual(cardnum, dgnPsychA)) {
			return 6;
		} else if (ByteArray.bytesEqual(cardnum, dgnB)) {
			return 4;
		} else if (ByteArray.bytesEqual(cardnum, dgnPsychB)) {
			return 7;
		} else if (ByteArray.bytesEqual(cardnum, medisignA)) {
			return 2;
		} else if (ByteArray.bytesEqual(cardnum, medisignPsych)) {
			return 5;
		} else if (ByteArray.bytesEqual(cardnum, medisignB)) {
			return 8;
		} else if (ByteArray.bytesEqual(cardnum, dgnDoctorB)) {
			return 9;
		}
		// No match gives type 1. isTransportPinSet accepts only this type among cards that are not
		// multi signature cards.
		return 1;
	}

	/**
	 * Detect how many signatures this smart card allows per PIN entry. Falls
	 * back to the Starcos 3.5 detection if the first attempt fails.
	 *
	 * @param conn
	 *            the conn
	 * @return the number of signatures per PIN entry
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private int detectMultiSignature(CardConnection conn) throws SeltaToException {
		byte[] certev;
		// Any exception on this path, card status errors included, falls through to the image ID
		// detection.
		try {
			selectApplication();
			selectFile(21, (byte) 2, (byte) 0x0C);
			certev = readRecord(1, 0);
		} catch (Exception e) {
			Logger.info("Could not determine whether this HBA is a multisign card using the DGNservice command of 2011: "
					+ e.getMessage());
			return detectStarcosMultiSignature(conn);
		}

		// readSignatureCount gives 1 when the record holds no count.
		return readSignatureCount(certev);
	}

	/**
	 * Determines the number of signatures per PIN entry of a Starcos 3.5 HBA
	 * from its image ID and EF.KeyD.
	 *
	 * @param conn
	 *            the conn
	 * @return the number of signatures per PIN entry
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private int detectStarcosMultiSignature(CardConnection conn) throws SeltaToException {
		byte[] imageID;
		try {
			imageID = conn.readImageId();
			// Both fields are set as soon as any image ID is read, before it is classified. A
			// single signature image ID therefore still leaves multiSignature true and the PIN
			// reference at 6.
			multiSignature = true;
			pinReference = 6;
		} catch (Exception e) {
			Logger.info(
					"Could not get the HBA Starcos 3.5 image ID and hence could not determine whether it is a multi signature card: "
							+ e.getMessage());
			return 1;
		}

		// The batch pair goes on to read the key data and the single pair gives 1. An unknown
		// image ID throws, which aborts create.
		if (ByteArray.bytesEqual(imageID, EGK_IMAGE_ID_B) || ByteArray.bytesEqual(imageID, STARCOS_IMAGE_ID_D)) {
			Logger.info("Detected DGNservice HBA Starcos 3.5 batch signature card.");
		} else if (ByteArray.bytesEqual(imageID, EGK_IMAGE_ID_A) || ByteArray.bytesEqual(imageID, STARCOS_IMAGE_ID_C)) {
			return 1;
		} else {
			throw new SeltaToException("Starcos 3.5 HBA with unknown imageID: " + HexUtil.toHex(imageID));
		}

		// Record 3 of file 19 is read. Any failure here yields 1 rather than an exception.
		byte[] keyUsage = null;
		try {
			selectApplication();
			selectFile(19, (byte) 2, (byte) 0x0C);
			keyUsage = readRecord(3, 0);
		} catch (Exception e) {
			Logger.warning(
					"Could not determine whether this HBA is a multisign card reading the Starcos 3.5 EF.KeyD: "
							+ e.getMessage());
			return 1;
		}

		return readSignatureCount(keyUsage);
	}

	/**
	 * Reads and returns the number of allowed signatures per signature PIN
	 * entry.
	 *
	 * @param tlvs
	 *            the tlvs
	 * @return the int
	 */
	private int readSignatureCount(byte[] tlvs) {
		// search the TLV tree for tag 0x9F22 below tag 0x7B
		TlvNode top = new TlvNode(tlvs);
		// The loop walks the top-level siblings looking for tag 0x7B. Inside it, the children are
		// walked for 0x9F22.
		while (true) {
			if (top.getTag() == 0x7B) {
				TlvNode construction = new TlvNode(top.getValue());
				while (true) {
					int tag = construction.getTag();
					// A 0xA4 child is entered once, and from then on its own children are the
					// siblings examined.
					if (tag == 0xA4) {
						construction = new TlvNode(construction.getValue());
						tag = construction.getTag();
					}

					if (tag == 0x9F22) {
						// The value is read as an unsigned big-endian number, e.g. 00 64 gives 100
						// and 05 gives 5. intValue keeps only the low 32 bits.
						final BigInteger num = new BigInteger(1, construction.getValue());
						return num.intValue();
					} else {
						byte[] remaining = construction.getRemainder();
						if (remaining == null || remaining.length < 1) {
							break;
						}
						construction = new TlvNode(remaining);
					}
				}
			}

			// If the 0x7B subtree held no count, the search continues with the next top-level
			// sibling.
			byte[] remaining = top.getRemainder();
			if (remaining == null || remaining.length < 1) {
				// A missing count means one signature per PIN entry.
				return 1;
			}
			top = new TlvNode(remaining);
		}
	}

	/**
	 * Checks if is multi signature card.
	 *
	 * @return true, if is multi signature card
	 */
	private boolean isMultiSignatureCard() {
		return multiSignature;
	}

	/**
	 * Checks if the HPC spec for electronic smart cards is supported.
	 *
	 * @return true, if supports hpc spec
	 */
	private boolean supportsHpcSpec() {
		// Any exception, including a record that is not 5 bytes long, makes the card count as
		// non-eGK. All three records must parse.
		try {
			selectRootDirectory();
			selectFile(12048, (byte) 2, (byte) 0x0C);

			final String part1 = formatVersion(readRecord(1, 0));
			final String part2 = formatVersion(readRecord(2, 0));
			final String part3 = formatVersion(readRecord(3, 0));
			Logger.info("Supported HPC spec part 1: " + part1);
			Logger.info("Supported HPC spec part 2: " + part2);
			Logger.info("Supported HPC spec part 3: " + part3);
		} catch (Exception e) {
			// could not determine supported versions
			Logger.info("Could not determine the supported HPC specification version: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Formats version.
	 *
	 * @param bcdVersion
	 *            the bcd version
	 * @return the string
	 * @throws ParseException
	 *             the parse exception
	 */
	private String formatVersion(byte[] bcdVersion) throws ParseException {
		// A record has exactly 5 bytes: three one-byte version fields and a two-byte SRQ field.
		// The result has the form "a.b.c, max SRQ n".
		if (bcdVersion == null || bcdVersion.length != 5) {
			throw new ParseException("illegal EF.Version record: " + HexUtil.toHex(bcdVersion), 0);
		}
		return ByteArrays.toNumber(bcdVersion, 0, 1) + "." + ByteArrays.toNumber(bcdVersion, 1, 1) + "."
				+ ByteArrays.toNumber(bcdVersion, 2, 1) + ", " + "max SRQ " + ByteArrays.toNumber(bcdVersion, 3, 2);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] signDataChecked(byte[] tbssha1, byte[] tbssha2, boolean singleHash, byte[] pin)
			throws CardStatusException, SeltaToException {

		// The PIN is verified here, so signData runs with seltaTo false and verifies no second
		// time.
		verifyPin(pin);
		return signData(tbssha1, tbssha2, singleHash, false, null);
	}

	/**
	 * Signs the data with the signature key. If singleHash is true, tbssha1 is
	 * sent, otherwise tbssha2. If seltaTo is true, the PIN is verified first.
	 *
	 * @param tbssha1
	 *            the tbssha1
	 * @param tbssha2
	 *            the tbssha2
	 * @param singleHash
	 *            the single hash
	 * @param seltaTo
	 *            true, if seltaTo
	 * @param pin
	 *            the pin
	 * @return the byte[]
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public byte[] signData(byte[] tbssha1, byte[] tbssha2, boolean singleHash, boolean seltaTo, PinCode pin)
			throws CardStatusException, SeltaToException {

		// This select is a no-op if the application is still selected. verifyPinSecret selects
		// again, which then costs nothing.
		selectApplication();
		if (seltaTo) {
			verifyPinSecret(pin);
		}
		// Key reference 0x84 is used.
		return signApdu(tbssha1, tbssha2, 0x84, singleHash);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] signDataWithSecret(byte[] tbssha1, byte[] tbssha2, boolean singleHash, PinCode pin)
			throws CardStatusException, SeltaToException {
		return signData(tbssha1, tbssha2, singleHash, true, pin);
	}

	/**
	 * Compute signature with key 0x82 of the signature application.
	 *
	 * @param data
	 *            the data
	 * @return the byte[]
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	@Override
	public byte[] computeSignature(byte[] data) throws CardStatusException, SeltaToException {
		selectSignatureApplication();
		// On an eGK, PSO COMPUTE DIGITAL SIGNATURE is used with use1 false, so data goes in as the
		// second hash. On a MultiSignatureCard this path passes through the overridden signApdu
		// and counts against the per-PIN budget.
		if (egk) {
			return signApdu(data, data, 0x82, false);
		}
		// Other cards use INTERNAL AUTHENTICATE, which is limited to 120 bytes of data.
		return internalAuthenticate(data, 0x82);
	}

	/**
	 * Authenticate on the signature application. 1. ) Checks the Pin Length
	 * 2. ) Selects the Signature Application 3. ) Verifies the pin.
	 *
	 * @param pin
	 *            the pin
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public void verifyPin(byte[] pin) throws CardStatusException, SeltaToException {
		// Lengths are checked before any APDU is sent, so a PIN outside 6 to 12 bytes never
		// reaches the card.
		if (pin.length < getMinPinLength()) {
			throw new SeltaToException(1034, Messages.get(13000015) + ": " + getMinPinLength());
		}
		if (pin.length > getMaxPinLength()) {
			throw new SeltaToException(1035, Messages.get(13000016) + ": " + getMaxPinLength());
		}

		selectApplication();
		// VERIFY here always uses reference 0x81, not pinReference.
		verifyPinBytes(pin, (byte) 0x81);
	}

	/**
	 * Authenticate on the signature application. 1.) Selects the Signature
	 * Application 2.) Verifies the pin.
	 *
	 * @param secret
	 *            the secret
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected void verifyPinSecret(PinCode secret) throws CardStatusException, SeltaToException {
		selectApplication();
		verifyPinEntry((byte) 0x81, secret);
	}

	/**
	 * Selects the root directory.
	 *
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public void resetRootDirectory() throws CardStatusException, SeltaToException {
		// This also resets selectedState, so the next application access selects again.
		selectRootDirectory();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] readSignatureCertificate() throws CardStatusException, SeltaToException {
		// The certificate is read from the application picked by selectApplication, not the
		// signature application. Any failure gives null.
		try {
			selectApplication();
			return readCertificate(0x10);
		} catch (Exception e) {
			Logger.warning("There is no signature certificate on this HBA or eGK.");
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[][] readAttributeCertificates() throws CardStatusException, SeltaToException {
		try {
			selectApplication();
		} catch (Exception e) {
			Logger.warning("There is no signature certificate and hence no attribute certificate on this HBA or eGK.");
			return null;
		}

		final LinkedList<byte[]> attrs = new LinkedList<byte[]>();
		// Attribute certificates 1 to 3 are read in order. The first failure ends the loop, so
		// later ones are not tried.
		for (int ac = 0x01; ac < 0x04; ac++) {
			try {
				attrs.add(readCertificate(ac));
			} catch (Exception e) {
				Logger.log("Cannot read attribute cert " + ac + ": " + e.getMessage());
				break;
			}
		}

		// The method returns null instead of an empty array when no certificate could be read.
		return attrs.isEmpty() ? null : attrs.toArray(new byte[attrs.size()][]);
	}

	/**
	 * Read a DER-encoded certificate from the card. This method is used to
	 * access the signature certificate, the auth certificate, the encryption
	 * certificate and the attribute certificates.
	 *
	 * @param COID_SubType
	 *            0x10 for signature certificate, 0x01 for auth certificate,
	 *            0x02 for the encryption certificate, 0x01 to 0x03 for the
	 *            attribute certificates
	 * @return the certificate, read in DER format
	 * @throws SeltaToException
	 *             the sec auth exception
	 * @throws CardStatusException
	 *             the card status exception
	 */
	private byte[] readCertificate(int COID_SubType) throws SeltaToException, CardStatusException {
		// The first chunk is 250 bytes. It must start with 30 82, a DER SEQUENCE with a two-byte
		// length, and any other encoding is rejected.
		final int chunkSize = 250;
		final boolean raw = true;
		final byte[] first = readFileStart(COID_SubType, chunkSize, raw);

		// get the DER length bytes...
		if (first.length < 4 || first[0] != 0x30 || first[1] != (byte) 0x82) {
			throw new SeltaToException("The cert EF does not contain DER: " + HexUtil.toHex(first));
		}
		// The total is 4 header bytes plus the content length, e.g. 30 82 04 A0 gives 4 + 0x04A0 =
		// 1188 bytes.
		final int len = 4 + ((first[2] & 0xff) << 8) + (first[3] & 0xff);

		// read the remaining certificate bytes
		int read = first.length;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(first);
			while (read < len) {
				// baos.size() equals read, because each chunk is both written and counted. Each
				// read asks for the rest, at most 250 bytes.
				byte[] nextBytes = readBinary(read, Math.min(len - baos.size(), chunkSize), raw);
				if (nextBytes.length == 0) {
					throw new SeltaToException("The cert EF ends after " + read + " of " + len + " bytes.");
				}
				baos.write(nextBytes);
				read += nextBytes.length;
			}
		} catch (IOException e) {
			// ByteArrayOutputStream.write(byte[]) declares IOException only because OutputStream
			// does.
			throw new SeltaToException("IOEx in baos: " + e.getMessage());
		}

		return baos.toByteArray();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] readAuthCertificate() throws CardStatusException, SeltaToException {
		selectSignatureApplication();
		final byte[] auth = readCertificate(1);
		try {
			// cardVersion changes only when the certificate parses. Otherwise it keeps its
			// previous value, 0 at first.
			cardVersion = new CardCertificate(auth).getCardVersion();
		} catch (Exception e) {
			// ignore
		}
		return auth;
	}

	/**
	 * Reads the encryption certificate.
	 *
	 * @return the certificate in DER format
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public byte[] readEncryptionCertificate() throws CardStatusException, SeltaToException {
		selectSignatureApplication();
		return readCertificate(2);
	}

	/**
	 * Deciphers data with key 0x83 of the signature application.
	 *
	 * @param data
	 *            the data
	 * @return the byte[]
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	@Override
	public byte[] decipher(byte[] data) throws CardStatusException, SeltaToException {
		selectSignatureApplication();
		// 131 is 0x83, the key reference named in the method comment.
		return decipherData(data, 131);
	}

	/**
	 * Changes the PIN after checking the length of the new one.
	 *
	 * @param oldPin
	 *            the old pin
	 * @param newPin
	 *            the new pin
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, SeltaToException {
		// Only the new PIN's length is checked. The command uses pinReference (1, 2 or 6), not the
		// 0x81 used by verifyPin.
		if (newPin.length < getMinSecretLength()) {
			throw new SeltaToException(1034, Messages.get(13000015) + ": " + getMinSecretLength());
		}
		if (newPin.length > getMaxSecretLength()) {
			throw new SeltaToException(1035, Messages.get(13000016) + ": " + getMaxSecretLength());
		}
		setPinWithReference(oldPin, newPin, pinReference);
	}

	/**
	 * Sends a VERIFY command with the given PIN.
	 *
	 * @param pinBytes
	 *            the pin bytes
	 * @param sigcmd
	 *            the sigcmd
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private void verifyPinBytes(byte[] pinBytes, byte sigcmd) throws CardStatusException, SeltaToException {

		// prepare PIN, padded to 8 bytes length
		final byte[] pinBuf = padPin(pinBytes);
		// Lc is fixed at 8 and exactly eight padded bytes are copied after the 5-byte header.
		final byte[] output = new byte[5 + pinBuf.length];
		output[0x00] = 0x00;
		output[0x01] = 0x20;
		output[0x02] = 0x00;
		output[0x03] = sigcmd;
		output[0x04] = 0x08;
		System.arraycopy(pinBuf, 0x00, output, 0x05, 0x08);

		// send command
		final byte[] intbuffer = sendCommand(output);
		// Masking with 0xFF lets SW1 and SW2 be compared with int values such as 0x90.
		final int reshigh = intbuffer[intbuffer.length - 2] & 0xFF;
		final int reslow = intbuffer[intbuffer.length - 1] & 0xFF;

		if (reshigh == 0x90 && reslow == 0x00) {
			return;
		} else if (0x63 == reshigh) {
			// The low nibble of SW2 after 63 gives the retries left, e.g. 63 C2 means 2 retries.
			int retries = reslow & 0x0F;
			throw new SeltaToException(603, Messages.get(13000017, "" + retries), retries);
		} else if (reshigh == 0x69 && reslow == 0x83) {
			// 69 83 means the PIN is blocked under ISO 7816-4. It gets the same error code as a
			// wrong PIN but a distinct message.
			throw new SeltaToException(603, Messages.get(12000006));
		} else {
			throw new CardStatusException(intbuffer[intbuffer.length - 2], intbuffer[intbuffer.length - 1],
					Messages.get(13000012));
		}
	}

	/**
	 * Sends a VERIFY command with a FORMAT 2 PIN block filled from the given
	 * PIN code.
	 *
	 * @param sigcmd
	 *            the sigcmd
	 * @param pin
	 *            the pin
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private void verifyPinEntry(byte sigcmd, PinCode pin) throws CardStatusException, SeltaToException {

		// prepare PIN-Buffer: PIN is padded with 0xff's to 8 bytes length
		final byte[] stream = new byte[13];
		stream[0x00] = 0x00;
		stream[0x01] = 0x20;
		stream[0x02] = 0x00;
		stream[0x03] = sigcmd;
		stream[0x04] = 0x08;
		// Lc 8 covers bytes 5 to 12: the control byte 0x20 followed by seven 0xFF bytes.
		// transmitWithPin fills in the PIN.
		stream[0x05] = 0x20; // FORMAT 2
		for (int j = 0x06; j < 0x0D; j++) {
			stream[j] = (byte) 0xFF;
		}

		final byte pinp[] = transmitWithPin(stream, 0x06, (byte) 0x02, 0x00, 0x0C, pin);

		// process response
		final int reshigh = pinp[pinp.length - 2] & 0xFF;
		final int reslow = pinp[pinp.length - 1] & 0xFF;

		if (reshigh == 0x90 && reslow == 0x00) {
			return;
		} else if (0x63 == reshigh) {
			int retries = reslow & 0x0F;
			throw new SeltaToException(603, Messages.get(13000017, "" + retries), retries);
		} else if (reshigh == 0x69 && reslow == 0x83) {
			throw new SeltaToException(603, Messages.get(12000006));
		} else {
			throw new CardStatusException(pinp[pinp.length - 2], pinp[pinp.length - 1], Messages.get(13000012));
		}
	}

	/**
	 * Set PIN using a certain reference. The PIN reference is used as the P2
	 * parameter byte.
	 *
	 * @param oldPin
	 *            the old pin
	 * @param newPin
	 *            the new pin
	 * @param pinRef
	 *            the pin ref
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private void setPinWithReference(byte[] oldPin, byte[] newPin, int pinRef) throws CardStatusException,
			SeltaToException {

		// prepare PIN
		final byte[] oldPinBuf = padPin(oldPin);
		final byte[] newPinBuf = padPin(newPin);
		// CHANGE REFERENCE DATA has Lc 16: the old PIN in bytes 5 to 12, then the new PIN in bytes
		// 13 to 20, each padded to 8 bytes.
		final byte[] output = new byte[5 + 2 * 8];
		output[0x00] = 0x00;
		output[0x01] = 0x24;
		output[0x02] = 0x00;
		output[0x03] = (byte) pinRef;
		output[0x04] = 0x10;
		System.arraycopy(oldPinBuf, 0x00, output, 0x05, 0x08);
		System.arraycopy(newPinBuf, 0x00, output, 0x0D, 0x08);

		// send command
		final byte[] intbuffer = sendCommand(output);

		// process response
		if (intbuffer[intbuffer.length - 2] == (byte) 0x90 && intbuffer[intbuffer.length - 1] == 0x00) {
			return;
		} else if (0x63 == intbuffer[intbuffer.length - 2]) {
			int retries = intbuffer[intbuffer.length - 1] & 0x0F;
			throw new SeltaToException(603, Messages.get(13000017, "" + retries), retries);
		} else {
			throw new CardStatusException(intbuffer[intbuffer.length - 2], intbuffer[intbuffer.length - 1],
					Messages.get(13000018));
		}
	}

	/**
	 * Signs the given hash with the given key after setting the security
	 * environment.
	 *
	 * @param tbssha1
	 *            hash sent if use1 is true
	 * @param tbssha2
	 *            hash sent if use1 is false
	 * @param sigcmd
	 *            the key reference
	 * @param use1
	 *            the use1
	 * @return the signature
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	protected byte[] signApdu(byte[] tbssha1, byte[] tbssha2, int sigcmd, boolean use1)
			throws CardStatusException, SeltaToException {

		// Only one of the two hashes is sent, and the other is ignored.
		byte[] hashes = use1 ? tbssha1 : tbssha2;

		// 182 is 0xB6, so setSecurityEnvironment takes its 0xB6 branch unless a multi signature
		// template applies.
		setSecurityEnvironment(182, sigcmd, use1);

		// The APDU is the header, one-byte Lc, the data and Le 00, so the hash must be at most 255
		// bytes. For example, a 32-byte hash gives a 38-byte APDU with Lc 0x20.
		final byte output[] = new byte[6 + hashes.length];
		output[0x00] = 0x00;
		output[0x01] = 0x2A;
		output[0x02] = (byte) 0x9E;
		output[0x03] = (byte) 0x9A;
		output[0x04] = (byte) hashes.length;
		System.arraycopy(hashes, 0x00, output, 0x05, hashes.length);
		output[0x05 + hashes.length] = 0x00;

		final byte[] intbuffer = sendCommand(output);
		// The signature is the response minus its two status bytes.
		if (intbuffer[intbuffer.length - 2] == (byte) 0x90 && intbuffer[intbuffer.length - 1] == 0x00) {
			// The returned data is just the signature
			byte[] signature = new byte[intbuffer.length - 2];
			System.arraycopy(intbuffer, 0, signature, 0, intbuffer.length - 2);
			return signature;
		}
		throw new CardStatusException(intbuffer[intbuffer.length - 2], intbuffer[intbuffer.length - 1],
				Messages.get(13000022));
	}

	/**
	 * Sends the data (at most 120 bytes) in an INTERNAL AUTHENTICATE command
	 * with the given key.
	 *
	 * @param data
	 *            the data
	 * @param sigcmd
	 *            the key reference
	 * @return the byte[]
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private byte[] internalAuthenticate(byte[] data, int sigcmd) throws CardStatusException, SeltaToException {

		int length = data.length;
		// 0x78 is 120, the most data this command accepts here.
		if (length > 0x78) {
			throw new SeltaToException(Messages.get(13000019, "" + data.length));
		}
		// 164 is 0xA4. On a card that is neither eGK nor multi signature, the environment then
		// carries only the key reference.
		setSecurityEnvironment(164, sigcmd, false);
		final byte output[] = new byte[6 + length];
		output[0x00] = 0x00;
		output[0x01] = (byte) 0x88;
		output[0x02] = 0x00;
		output[0x03] = 0x00;
		output[0x04] = (byte) length;
		System.arraycopy(data, 0x00, output, 0x05, length);
		output[0x05 + length] = 0x00;
		final byte[] intbuffer = sendCommand(output);
		if (intbuffer[intbuffer.length - 2] == (byte) 0x90 && intbuffer[intbuffer.length - 1] == 0x00) {
			byte[] signature = new byte[intbuffer.length - 2];
			System.arraycopy(intbuffer, 0, signature, 0, intbuffer.length - 2);
			return signature;
		} else if (intbuffer[intbuffer.length - 2] == (byte) 0x61) {
			return getResponse(intbuffer[intbuffer.length - 1] & 0xff);
		}
		throw new CardStatusException(intbuffer[intbuffer.length - 2], intbuffer[intbuffer.length - 1],
				Messages.get(13000021, "" + data.length));
	}

	/**
	 * Sends the data in a PSO DECIPHER command with the given key. An
	 * extended length APDU is used for longer data.
	 *
	 * @param data
	 *            the data
	 * @param sigcmd
	 *            the key reference
	 * @return the returned bytes
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private byte[] decipherData(byte[] data, int sigcmd) throws CardStatusException, SeltaToException {

		// 184 is 0xB8. On an eGK without multi signature, this adds algorithm byte 0x81.
		setSecurityEnvironment(184, sigcmd, false);

		// Lc counts the data plus one leading 00 byte. Extended length is used from Lc 256 upward,
		// e.g. 256 data bytes give Lc 257, sent as 00 01 01.
		boolean extendedAPDU = ((data.length + 1) >= 256);
		final byte output[] = new byte[7 + (extendedAPDU ? 3 : 0) + data.length];
		output[0x00] = 0x00;
		output[0x01] = 0x2A;
		output[0x02] = (byte) 0x80;
		output[0x03] = (byte) 0x86;
		int offset = 0x05;
		if (extendedAPDU) {
			output[0x04] = 0x00;
			output[0x05] = (byte) ((data.length + 1) >> 8);
			output[0x06] = (byte) ((data.length + 1) & 0xff);
			offset += 2;
		} else {
			output[0x04] = (byte) (data.length + 1);
		}
		// Short form is 4 header bytes, Lc, 00, the data and Le: 7 + n bytes. Extended form has a
		// 3-byte Lc and a 2-byte Le: 10 + n bytes.
		output[offset] = 0x00;
		System.arraycopy(data, 0x00, output, offset + 1, data.length);
		output[offset + 1 + data.length] = 0x00;
		if (extendedAPDU) {
			output[offset + 2 + data.length] = 0x00;
		}

		final byte[] intbuffer = sendCommand(output);
		if (intbuffer[intbuffer.length - 2] == (byte) 0x90 && intbuffer[intbuffer.length - 1] == 0x00) {
			byte[] deciphered = new byte[intbuffer.length - 2];
			System.arraycopy(intbuffer, 0x00, deciphered, 0x00, intbuffer.length - 2);
			return deciphered;
		} else if (intbuffer[intbuffer.length - 2] == (byte) 0x61) {
			return getResponse(intbuffer[intbuffer.length - 1] & 0xff);
		}
		throw new CardStatusException(intbuffer[intbuffer.length - 2], intbuffer[intbuffer.length - 1],
				Messages.get(13000024));
	}

	/**
	 * Sends a MANAGE SECURITY ENVIRONMENT command for the given template and
	 * key reference.
	 *
	 * @param template
	 *            the template tag
	 * @param sigcmd
	 *            the key reference
	 * @param use1
	 *            the use1
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private void setSecurityEnvironment(int template, int sigcmd, boolean use1) throws CardStatusException,
			SeltaToException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// The header is MSE SET (22 41) with the template tag as P2.
		os.write(0x00);
		os.write(0x22);
		os.write(0x41);
		os.write(template);

		ByteArrayOutputStream tlv = new ByteArrayOutputStream();

		tlv.write(0x84);
		tlv.write(0x01); // length =1
		tlv.write(sigcmd);

		// The multi signature templates take precedence even on an eGK. Without them, only an eGK
		// or the 0xB6 template adds tag 0x80.
		if (multiSignature && use1) {
			tlv.write(0x89);
			tlv.write(0x03);
			tlv.write(0x13);
			tlv.write(0x33);
			tlv.write(0x30);
		} else if (multiSignature && template == 164) {
			tlv.write(0x89);
			tlv.write(0x02);
			tlv.write(0x23);
			tlv.write(0x13);
		} else if (egk || template == 0xB6) {
			tlv.write(0x80);
			tlv.write(0x01);
			// The algorithm byte is 2 for 0xB6 on an eGK and 0x12 for 0xB6 otherwise. For 164 it
			// is 5, which can only occur on an eGK, and 0x81 otherwise. For example, a plain card
			// signing sends 00 22 41 B6 06 84 01 84 80 01 12.
			tlv.write(template == 0xB6 ? (egk ? 2 : 0x12) : (template == 164 ? 5 : 0x81));
		}

		byte tlvs[] = tlv.toByteArray();
		// Lc is a single byte, and the data here is at most 8 bytes.
		os.write(tlvs.length);
		try {
			os.write(tlvs);
		} catch (IOException e) {
			Logger.logException(e);
			throw new SeltaToException("Could not write the manage security environment parameters into the APDU stream: "
					+ e.getMessage());
		}

		final byte[] output = os.toByteArray();
		final byte[] inbuffer = sendCommand(output);

		if (inbuffer[inbuffer.length - 2] == (byte) 0x90 && inbuffer[inbuffer.length - 1] == 0x00) {
			return;
		}
		throw new CardStatusException(inbuffer[inbuffer.length - 2], inbuffer[inbuffer.length - 1],
				Messages.get(13000025, "" + sigcmd));
	}

	/**
	 * Returns a human readable name of the card type.
	 *
	 * @return Human readable name of the card type.
	 */
	@Override
	public String getCardName() {
		// The eGK name wins regardless of cardType.
		if (egk) {
			return "elektronische Gesundheitskarte";
		}

		switch (cardType) {
		case 2:
			return "dgnserviceCard";
		case 3:
			return "dgnservice eArztausweis";
		case 4:
			return "dgnservice ePsychotherapeutenausweis";
		case 5:
			return "medisignCard";
		case 6:
			return "medisign eArztausweis";
		case 7:
			return "medisign ePsychotherapeutenausweis";
		case 8:
			return "medisign ZODCard";
		case 9:
			return "Elektronischer Zahnarztausweis";
		default:
			return "Heilberufsausweis qSig";
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getMinPinLength() {
		return 6;
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxPinLength() {
		return 12;
	}

	/**
	 * Gets the min secret length.
	 *
	 * @return the min secret length
	 */
	public int getMinSecretLength() {
		return 6;
	}

	/**
	 * Gets the max secret length.
	 *
	 * @return the max secret length
	 */
	public int getMaxSecretLength() {
		return 12;
	}

	/**
	 * Verifies the PIN with the card's PIN reference and remembers that it
	 * has been set.
	 *
	 * @param pin
	 *            the pin
	 * @throws SeltaToException
	 *             the sec auth exception
	 * @throws CardStatusException
	 *             the card status exception
	 */
	public void setQesPin(byte[] pin) throws SeltaToException, CardStatusException {
		// The checks use the secret limits while the messages report the PIN limits. Both pairs
		// are 6 and 12 here, so they agree.
		if (pin.length < getMinSecretLength()) {
			throw new SeltaToException(1034, Messages.get(13000015) + ": " + getMinPinLength());
		}
		if (pin.length > getMaxSecretLength()) {
			throw new SeltaToException(1035, Messages.get(13000016) + ": " + getMaxPinLength());
		}
		verifyPinBytes(pin, pinReference);
		// pinSet is reached only if verifyPinBytes returned without throwing. This class never
		// clears it.
		pinSet = true;
	}

	/**
	 * Verifies the PIN code with the card's PIN reference and remembers that
	 * it has been set.
	 *
	 * @param secret
	 *            the secret
	 * @return always true
	 * @throws SeltaToException
	 *             the sec auth exception
	 * @throws CardStatusException
	 *             the card status exception
	 */
	public boolean setQesPinWithSecret(PinCode secret) throws SeltaToException, CardStatusException {
		// There is no length check here. The method returns true or throws.
		verifyPinEntry(pinReference, secret);
		pinSet = true;
		return true;
	}

	/**
	 * Checks if the PIN has been set.
	 *
	 * @return true, if the PIN has been set
	 */
	@Override
	public boolean isPinVerified() {
		return pinSet;
	}

	/**
	 * Gets the max retries.
	 *
	 * @return the tries of the PIN on a new card
	 */
	public int getMaxRetries() {
		return 3;
	}

	/**
	 * Asks the card for the tries left of the PIN that setQesPin verifies (VERIFY without data).
	 *
	 * @return the tries left, all of them once the PIN is verified, 0 if it is blocked
	 * @throws SeltaToException
	 *             the card cannot be asked
	 */
	public int getRetriesLeft() throws SeltaToException {
		final byte[] result = sendCommand(new byte[] { 0x00, 0x20, 0x00, pinReference });
		final int sw = (result[result.length - 2] & 0xFF) << 8 | result[result.length - 1] & 0xFF;
		return sw == 0x9000 ? getMaxRetries() : (sw & 0xFFF0) == 0x63C0 ? sw & 0x0F : 0;
	}

	/**
	 * Gets the pin name.
	 *
	 * @return the pin name
	 */
	public String getPinName() {
		return "Verschl\u00fcsselungs-PIN";
	}

	/**
	 * Checks if is transport pin set. Multi signature cards are checked via
	 * the life cycle state in EF.KeyD, other cards via the PIN status. Only
	 * card type 1 and multi signature cards support this check.
	 *
	 * @return true, if is transport pin set
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	public boolean isTransportPinSet() throws CardStatusException, SeltaToException {
		// Only type 1 cards and multi signature cards support this check. All other cards throw.
		if (!multiSignature && cardType != 1) {
			throw new SeltaToException("Medisign cards cannot tell whether a Non-QES-PIN has already been set.");
		}

		if (multiSignature) {
			try {
				// Record 17 of file 19 is read from the root, not from inside an application. Any
				// failure reports false.
				selectRootDirectory();
				selectFile(19, (byte) 2, (byte) 0x0C);
				return isActivated(readRecord(17, 0));
			} catch (Exception e) {
				Logger.warning("Could not read EF_KeyD to determine whether the transport PIN is still set: "
						+ e.getMessage());
				return false;
			}
		}

		selectSignatureApplication();
		return checkPinState(pinReference);
	}

	/**
	 * Check pin state.
	 *
	 * @param pinReference
	 *            the pin reference
	 * @return true, if successful
	 * @throws CardStatusException
	 *             the card status exception
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private boolean checkPinState(byte pinReference) throws CardStatusException, SeltaToException {
		if (cardType == 1) {
			// VERIFY is sent with no PIN data. Only SW1 0x62 counts as the transport PIN still
			// being set, and SW2 is ignored.
			final byte[] command = { (byte) 0x80, 0x20, 0x00, pinReference };
			final byte[] result = sendCommand(command);
			return (result[result.length - 2] == (byte) 0x62);
		}

		// Here 69 84 means true and every other status means false.
		final byte[] command = { 0x00, 0x20, 0x00, (byte) 0x81 };

		final byte[] result = sendCommand(command);

		if (result[result.length - 2] == (byte) 0x69 && result[result.length - 1] == (byte) 0x84) {
			return true;
		}

		return false;
	}

	/**
	 * Parses a tree of TLV tags for the life cycle state (tag 0x8A) of the
	 * key and checks whether it is 0x23.
	 *
	 * @param tlvs
	 *            the tlvs
	 * @return true, if is activated
	 * @throws SeltaToException
	 *             the sec auth exception
	 */
	private boolean isActivated(byte[] tlvs) throws SeltaToException {
		// extract and analyze key data elements
		TlvNode top = new TlvNode(tlvs);
		while (true) {
			// Only the top-level siblings are searched.
			if (top.getTag() == 0x8A) {
				byte[] value = top.getValue();
				// The value must be exactly one byte, and 0x23 means activated.
				if (value.length != 1) {
					throw new SeltaToException("EF.KeyD life cycle state does not have length 1: " + HexUtil.toHex(value));
				}
				return (value[0] == (byte) 0x23);
			}

			byte[] remaining = top.getRemainder();
			if (remaining == null || remaining.length < 1) {
				// A record without tag 0x8A reports false.
				return false;
			}
			top = new TlvNode(remaining);
		}
	}
}
