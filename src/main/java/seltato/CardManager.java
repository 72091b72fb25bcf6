package seltato;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import welroren.smartcard.ctapi.CtApi;

/**
 * Opens the card reader named by the user (CT-API, PC/SC or the token of a
 * PKCS#11 module) and the card in it, holds card, token key or software key in
 * slot 0 and does the key operations with it. Once the card is released, a
 * monitor watches the reader and tells the card listeners when a card comes or
 * goes.
 * <p>
 * Statuses of the failures: 600 no card in the reader, 601 the card reader
 * cannot be opened, 602 the PIN entry was cancelled, 603 wrong PIN, 605 unknown
 * card reader, 606 the card is not supported.
 * </p>
 */
public class CardManager {

	/** The file in the user's data directory with the preferred card reader. */
	private static final String READER_FILE = "preferredCardReader";

	/** The time between two looks of the monitor at the reader, in ms. */
	private static final long MONITOR_INTERVAL = 500;

	/** "CT-API Port&lt;n&gt; [Slot&lt;s&gt; ]&lt;Modell&gt;", in lower case. */
	private static final Pattern CT_API_READER = Pattern.compile("ct-api port(\\d{1,9}) (?:slot(\\d{1,2}) )?(.*)");

	/** DigestInfo of SHA-256 up to the hash. */
	private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
			0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	private final AuthenticatorHandler handler;

	private final CtApi ctApi = new CtApi();

	private final CardSlot[] slots;

	private final List<CardListener> listeners = new CopyOnWriteArrayList<CardListener>();

	/** The reader last used or the preferred one, null if none is known. */
	private volatile String readerName;

	/** The running monitor, null if none. */
	private CardMonitor monitor;

	/** Whether the monitor saw a card at its last look. */
	private boolean cardPresent;

	/**
	 * Reads the preferred card reader of the user.
	 *
	 * @param handler
	 *            the session
	 */
	public CardManager(AuthenticatorHandler handler) {
		this.handler = handler;
		slots = new CardSlot[] { new CardSlot(this) };
		final File file = readerFile();
		try {
			if (null != file && file.exists()) {
				readerName = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			Logger.warning("Cannot read the preferred card reader from " + file + ": " + e);
		}
	}

	/**
	 * @return the names of the PC/SC card readers
	 * @throws SeltaToException
	 *             PC/SC cannot list its readers
	 */
	public String[] listCardReaders() throws SeltaToException {
		try {
			final List<CardTerminal> terminals = pcscTerminals().list();
			final String[] names = new String[terminals.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = terminals.get(i).getName();
			}
			return names;
		} catch (CardException e) {
			throw new SeltaToException("Could not retrieve available PC/SC readers: " + e.getMessage());
		}
	}

	public void addCardListener(CardListener l) {
		listeners.add(l);
	}

	/**
	 * Releases card and card reader and watches the reader for cards coming and
	 * going.
	 */
	public synchronized void startCardMonitor() {
		cardPresent = null != slots[0].getCard();
		slots[0].release();
		if (null != readerName && null == monitor) {
			monitor = new CardMonitor();
			monitor.start();
		}
	}

	/**
	 * @return the card in slot 0, null if no card is open
	 */
	public SmartCard getSmartCard() {
		return slots[0].getCard();
	}

	/**
	 * @return true if a card or token is open or a card is in the known card
	 *         reader
	 */
	public synchronized boolean hasCard() {
		return null != slots[0].getCard() || null != slots[0].token || null != readerName && probe();
	}

	/**
	 * Opens the card reader and the card in it into slot 0; for "PKCS#11" the
	 * key of the token, with the PIN entered in a PIN dialog.
	 *
	 * @param readerName
	 *            "CT-API Port&lt;n&gt; &lt;Modell&gt;" (the model as in
	 *            {@link ReaderNames}), "PCSC: &lt;name&gt;" or "PKCS#11"
	 * @param updatePreferredReader
	 *            true to keep the reader as the user's preferred one
	 * @throws SeltaToException
	 *             the statuses in the class description
	 * @throws IOException
	 *             the preferred reader cannot be stored
	 */
	public synchronized void loginWithReader(CardFilter filter, String readerName, boolean initWinLogon,
			boolean initAppl, boolean initDialog, boolean withReason, boolean eSign, String eSignLabel,
			CardReaderSpec spec, CardIdentity cardId, boolean updatePreferredReader, CardDetails currentCard)
			throws SeltaToException, IOException {
		monitor = null;
		slots[0].release();
		if (null != readerName && readerName.toLowerCase().startsWith("pkcs#11")) {
			openToken();
			this.readerName = "PKCS#11";
		} else {
			final CardConnection connection = connect(readerName);
			this.readerName = connection.getReader().getDescription();
			final SmartCard card;
			try {
				card = openCard(connection);
			} catch (SeltaToException e) {
				connection.getReader().disconnect();
				throw e;
			}
			slots[0].setCard(connection, card);
			Logger.log("Opened the " + card.getCardName() + " in " + slots[0]);
		}
		if (updatePreferredReader && null != readerFile()) {
			Files.write(readerFile().toPath(), this.readerName.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Puts a software key into slot 0 instead of a card.
	 *
	 * @param target
	 *            the key with its certificate
	 * @param password
	 *            the password of the key
	 * @throws SeltaToException
	 *             the key or its certificate cannot be read
	 * @throws IOException
	 *             the container cannot be read or the password is wrong
	 */
	public synchronized void loginToCard(CardTarget target, String password, CardIdentity cardId, CardDetails details)
			throws SeltaToException, IOException {
		monitor = null;
		slots[0].release();
		PrivateKey key;
		CardCertificate cert;
		try {
			try {
				key = KeyStoreLoader.load(new ByteArrayInputStream(target.getKey()), password);
				if (null == target.getCertificate()) {
					throw new SeltaToException("There is no certificate for the software key.");
				}
				cert = new CardCertificate(target.getCertificate());
			} catch (GeneralSecurityException e) {
				// no bare key: a PKCS#12 container with key and certificates
				final KeyStoreReader container = new KeyStoreReader(new ByteArrayInputStream(target.getKey()), password);
				key = container.getPrivateKey();
				cert = container.getCertificates()[0];
			}
		} catch (GeneralSecurityException | ParseException e) {
			throw new SeltaToException("The software key cannot be read: " + e.getMessage());
		}
		slots[0].setSoftKey(key, cert, null);
		Logger.log("Software key of " + cert.getSubject().getName() + " in use.");
	}

	public CardSlot getSlot(int i) {
		return slots[i];
	}

	/**
	 * Signs the data (SHA-256 with RSA, PKCS#1 v1.5) with the authentication
	 * key. A PIN not yet given is entered at the card reader or in a PIN dialog.
	 *
	 * @param data
	 *            the data
	 * @param preferOaep
	 *            not used for signatures
	 * @return the signature
	 * @throws SeltaToException
	 *             signing failed
	 */
	public byte[] sign(byte[] data, boolean preferOaep) throws SeltaToException {
		final CardSlot slot = slots[0];
		try {
			if (null != slot.softKey) {
				final Signature signature = null == slot.token ? Signature.getInstance("SHA256withRSA")
						: Signature.getInstance("SHA256withRSA", slot.token);
				signature.initSign(slot.softKey);
				signature.update(data);
				return signature.sign();
			}
			final SignatureCapable card = (SignatureCapable) card(SignatureCapable.class);
			verifyDecryptionPin();
			return card.computeSignature(ByteArrays.concat(SHA256_DIGEST_INFO,
					MessageDigest.getInstance("SHA-256").digest(data)));
		} catch (GeneralSecurityException e) {
			throw new SeltaToException("Signing failed: " + e.getMessage());
		}
	}

	/**
	 * @return the authentication certificate
	 * @throws SeltaToException
	 *             there is none
	 */
	public CardCertificate getDefaultCertificate() throws SeltaToException {
		if (null != slots[0].softCertificate) {
			return slots[0].softCertificate;
		}
		return card(CertificateSource.class).getAuthCertificate();
	}

	/**
	 * @return the encryption certificate, the authentication certificate if
	 *         the card has no other
	 * @throws SeltaToException
	 *             there is none
	 */
	public CardCertificate getCardCertificate() throws SeltaToException {
		final SmartCard card = slots[0].getCard();
		if (card instanceof SignatureCard) {
			return certificate(((SignatureCard) card).readEncryptionCertificate());
		}
		return getDefaultCertificate();
	}

	/**
	 * @return the random numbers of the card, null without card
	 */
	public Random getRandom() {
		final SmartCard card = slots[0].getCard();
		return null == card ? null : new RandomFromSmartCard(null, card, null);
	}

	/**
	 * Decrypts a content key encrypted with RSA (PKCS#1 v1.5) for the
	 * encryption certificate. A PIN not yet given is entered at the card
	 * reader or in a PIN dialog.
	 *
	 * @param encKey
	 *            the encrypted key
	 * @param preferOaep
	 *            not used: the key is PKCS#1 v1.5 encrypted
	 * @return the key
	 * @throws SeltaToException
	 *             decrypting failed
	 */
	public byte[] decryptKey(byte[] encKey, boolean preferOaep) throws SeltaToException {
		final CardSlot slot = slots[0];
		if (null != slot.softKey) {
			try {
				final Cipher rsa = null == slot.token ? Cipher.getInstance("RSA/ECB/PKCS1Padding")
						: Cipher.getInstance("RSA/ECB/PKCS1Padding", slot.token);
				rsa.init(Cipher.DECRYPT_MODE, slot.softKey);
				return rsa.doFinal(encKey);
			} catch (GeneralSecurityException e) {
				throw new SeltaToException("Decrypting the key failed: " + e.getMessage());
			}
		}
		final Decipherable card = (Decipherable) card(Decipherable.class);
		verifyDecryptionPin();
		return card.decipher(encKey);
	}

	/**
	 * @return the description of the card reader last used or preferred, null
	 *         if none is known
	 */
	public String getCardReaderName() {
		return readerName;
	}

	/**
	 * Resets the card in the reader and creates the card object for it. This
	 * is the one place that picks the card class.
	 *
	 * @param connection
	 *            the connection to the card
	 * @return the card
	 * @throws SeltaToException
	 *             status 600 without card, 606 if the card is not supported
	 */
	SmartCard openCard(CardConnection connection) throws SeltaToException {
		final byte[] atr;
		try {
			atr = connection.getReader().getAtr();
		} catch (SeltaToException e) {
			throw new SeltaToException(600, e.getMessage());
		}
		Logger.log("ATR " + HexUtil.toHex(atr) + " in " + connection.getReader().getDescription());
		try {
			// the German eID card, known by the historical bytes of its ATR
			if (HexUtil.toHex(atr).contains("8031F873F741E0829000")) {
				return new NpaCard(connection, false, null, null);
			}
			return SignatureCard.create(connection);
		} catch (SeltaToException e) {
			throw new SeltaToException(606, "The card is not supported: " + e.getMessage());
		}
	}

	/**
	 * Opens the card reader with the name.
	 *
	 * @throws SeltaToException
	 *             status 605 for an unknown reader, 601 if it cannot be opened
	 */
	private CardConnection connect(String name) throws SeltaToException {
		final String lower = null == name ? "" : name.toLowerCase();
		if (lower.startsWith("pcsc")) {
			// the reader's name follows the colon
			final CardTerminal terminal = pcscTerminals().getTerminal(name.substring(name.indexOf(':') + 1).trim());
			if (null == terminal) {
				throw new SeltaToException(605, "Unknown card reader: " + name);
			}
			return new CardConnection(new PcscReader(terminal), (byte) 1);
		}
		final Matcher m = CT_API_READER.matcher(lower);
		String model = null;
		// the first known model the name contains, as the wizard selects it
		if (m.matches()) {
			for (int i = 0; null == model && i < ReaderNames.names.length; i++) {
				if (m.group(3).contains(ReaderNames.names[i].toLowerCase())) {
					model = ReaderNames.names[i];
				}
			}
		}
		if (null == model) {
			throw new SeltaToException(605, "Unknown card reader: " + name);
		}
		final int port = Integer.parseInt(m.group(1));
		final byte slot = null == m.group(2) ? 1 : Byte.parseByte(m.group(2));
		final ApduChannel channel = new ApduChannel(ctApi, port);
		try {
			return new CardConnection(openReader(model, channel, port, slot), slot);
		} catch (SeltaToException e) {
			// a reader failing after CT_init leaves its terminal open
			ctApi.CT_close(port);
			throw new SeltaToException(601, e.getMessage());
		}
	}

	/**
	 * @return the card readers of PC/SC, from a factory of its own: the
	 *         default factory stays without readers if pcscd did not run when
	 *         it was made
	 * @throws SeltaToException
	 *             status 601 if PC/SC is not available
	 */
	private static CardTerminals pcscTerminals() throws SeltaToException {
		try {
			return TerminalFactory.getInstance("PC/SC", null).terminals();
		} catch (NoSuchAlgorithmException e) {
			throw new SeltaToException(601, "PC/SC is not available: " + e.getMessage());
		}
	}

	/**
	 * Logs in to the token of the configured PKCS#11 module through the JDK's
	 * SunPKCS11 provider, with the PIN entered in a PIN dialog, and puts its key
	 * and certificate into slot 0.
	 *
	 * @throws SeltaToException
	 *             status 601 if module or token cannot be opened, 602 if the
	 *             PIN entry was cancelled, 603 for a wrong PIN, 606 if the token
	 *             holds no key with certificate
	 */
	private void openToken() throws SeltaToException {
		final String module = handler.getConfig().getPkcs11Module();
		if (null == module) {
			throw new SeltaToException(601, "No PKCS#11 module is configured.");
		}
		final AuthProvider token;
		try {
			token = (AuthProvider) Security.getProvider("SunPKCS11").configure(
					"--name=SecAuthenticator\nlibrary=" + module);
		} catch (ProviderException | InvalidParameterException e) {
			throw new SeltaToException(601, "The PKCS#11 module " + module + " cannot be opened: " + e.getMessage());
		}
		// the slot logs out of the token when it is released
		slots[0].setSoftKey(null, null, token);
		final PinCode pin = pinDialog();
		pin.show();
		final byte[] digits = pin.getPin();
		pin.dispose();
		if (null == digits) {
			throw new SeltaToException(602, "The PIN entry was cancelled.");
		}
		try {
			final KeyStore store = KeyStore.getInstance("PKCS11", token);
			store.load(null, new String(digits, StandardCharsets.ISO_8859_1).toCharArray());
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias) && null != store.getCertificate(alias)) {
					slots[0].setSoftKey((PrivateKey) store.getKey(alias, null),
							new CardCertificate(store.getCertificate(alias).getEncoded()), token);
					Logger.log("Key " + alias + " of the PKCS#11 token in use.");
					return;
				}
			}
		} catch (IOException e) {
			// a wrong PIN makes the login fail
			throw new SeltaToException(e.getCause() instanceof UnrecoverableKeyException ? 603 : 601,
					"Cannot log in to the PKCS#11 token: " + e.getCause());
		} catch (GeneralSecurityException | ParseException e) {
			throw new SeltaToException(606, "The key of the PKCS#11 token cannot be read: " + e.getMessage());
		}
		throw new SeltaToException(606, "The PKCS#11 token holds no key with a certificate.");
	}

	/**
	 * @return a PIN dialog of the session
	 */
	private PinCode pinDialog() {
		return handler.getDialogFactory().createPinDialog(handler.getParentWindow(), null, 0, 0, "PIN", false, false);
	}

	/**
	 * Verifies the PIN of the decryption key, which also unlocks the
	 * authentication key, if it is still required: at the card reader's
	 * keypad, else in a PIN dialog.
	 */
	private void verifyDecryptionPin() throws SeltaToException {
		final CardSlot slot = slots[0];
		if (slot.isDecryptionPinRequired()) {
			final PinCode pin = pinDialog();
			try {
				slot.verifyDecryptionPin(pin);
			} finally {
				pin.dispose();
			}
		}
	}

	/**
	 * Creates the reader class of the model.
	 */
	private CtApiReader openReader(String model, ApduChannel channel, int port, byte slot) throws SeltaToException {
		switch (model) {
		case "CCV Card Star Medic 2 COM":
			return new CcvStarMedicComReader(channel, ctApi, port);
		case "CCV Card Star Medic 2":
			return new CcvStarMedicReader(channel, ctApi, port);
		case "Cherry SmartBoard":
			return new CherrySmartBoardReader(channel, ctApi, port);
		case "German Telematics":
			return new GermanTelematicsReader(channel, ctApi, port);
		case "Hypercom":
			return new HypercomReader(channel, ctApi, port);
		case "Kobil Kaan":
			return new KobilKaanReader(channel, ctApi, port);
		case "Omnikey 8751 eHealth":
			return new Omnikey8751EHealthReader(channel, ctApi, port);
		case "Omnikey CardMan":
			return new OmnikeyCardManReader(channel, ctApi, port);
		case "Orga":
			return new OrgaReader(channel, ctApi, port, slot);
		case "Reiner SCT cyberJack":
			return new ReinerSctCyberJackReader(channel, ctApi, port);
		case "SCM Chipdrive desktop pro":
			return new ScmChipdriveDesktopReader(channel, ctApi, port);
		case "SCM Chipdrive Pinpad":
			return new ScmChipdrivePinpadReader(channel, ctApi, port);
		case "SCM eHealth":
			return new ScmEHealthReader(channel, ctApi, port);
		default:
			return new TowitokoChipdriveReader(channel, ctApi, port);
		}
	}

	/**
	 * @return the card in slot 0
	 * @throws SeltaToException
	 *             status 600 if no card of the type is open
	 */
	private SmartCard card(Class<?> type) throws SeltaToException {
		final SmartCard card = slots[0].getCard();
		if (!type.isInstance(card)) {
			throw new SeltaToException(600, "There is no card in " + slots[0] + " that is a " + type.getSimpleName());
		}
		return card;
	}

	private CardCertificate certificate(byte[] der) throws SeltaToException {
		try {
			return new CardCertificate(der);
		} catch (ParseException e) {
			throw new SeltaToException("The certificate of the card cannot be read: " + e.getMessage());
		}
	}

	/**
	 * @return the file with the preferred card reader, null without data
	 *         directory
	 */
	private File readerFile() {
		final String dir = handler.getDataDirectory();
		return null == dir ? null : new File(dir, READER_FILE);
	}

	/**
	 * @return true if there is a card in the known card reader
	 */
	private synchronized boolean probe() {
		try {
			final CardConnection connection = connect(readerName);
			try {
				connection.getReader().getAtr();
				return true;
			} finally {
				connection.getReader().disconnect();
			}
		} catch (SeltaToException e) {
			return false;
		}
	}

	/**
	 * One look of the monitor at the reader; tells the listeners of a change.
	 *
	 * @return false when the monitor is to stop
	 */
	private boolean watch(CardMonitor m) {
		final ChangeEvent event;
		synchronized (this) {
			if (monitor != m) {
				return false;
			}
			final boolean present = probe();
			if (present == cardPresent) {
				return true;
			}
			cardPresent = present;
			event = new ChangeEvent(slots[0], present);
		}
		Logger.log("Card " + (event.isInserted() ? "inserted into " : "removed from ") + readerName);
		try {
			for (CardListener l : listeners) {
				l.forward(slots[0], slots[0].getCard(), event);
			}
			for (CardListener l : listeners) {
				l.proceed();
			}
		} catch (PropertyVetoException e) {
			Logger.log("A card listener objects to the card change: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Looks at the card reader until another monitor is started or the reader
	 * is used.
	 */
	private final class CardMonitor extends Thread {

		CardMonitor() {
			super("Card monitor");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (watch(this)) {
				try {
					sleep(MONITOR_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
