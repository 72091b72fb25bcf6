/*
 * Runs the login page of a wizard: the user either reads a smart card through a reader or loads a
 * software key file that needs a password, and then verifies a PIN before the wizard finishes.
 * layoutComponents builds the absolutely positioned controls once, and onOpen refreshes them from
 * the session each time the page is shown. Button, key and reader-type listeners route into
 * dispatchAction, which starts a LoginThread for the card path or calls the soft key methods for
 * the file path. The shared flags authenticated, hasPinCard and tokenPinVerified are set by
 * updateCertificate and refreshCardState, and they decide whether login finishes the wizard or
 * reads the card again.
 */
package seltato;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Implements the soft key file selection, card login and certificate
 * selection.
 * <p>
 * In case of the card login a crypto card adapter instance is obtained.
 * From the card adapter, the card class and the card info and so forth are
 * set.
 * </p>
 */
public class CardLoginPanel extends DialogPanel implements CardListener {
	// keep track of authentication of the user
	private boolean authenticated = false;

	/**
	 * True only when the config requires a PIN and the PIN-capable card reports its PIN as already
	 * verified; authenticatePin then passes a null PIN and no PIN field is shown.
	 */
	private boolean tokenPinVerified = false;

	/**
	 * Set by refreshCardState when the session card is a CardInfo but not a PlainCardInfo; it
	 * gates the PIN field, the status label and the PIN check.
	 */
	private boolean hasPinCard = false;

	/**
	 * Raw bytes of the chosen or stored key file; while non-null, authenticatePin takes the soft
	 * key path instead of checking a card PIN.
	 */
	private byte[] softKeyData = null;

	/**
	 * Certificate bytes that go with a raw key; while null, importSoftKey asks for a certificate
	 * file, and it is cleared again when the key file turns out to be a key store.
	 */
	private byte[] softCertData = null;

	/**
	 * Name shown in softKeyFileLabel after an import and saved with the key; it comes from the
	 * config default, the stored files or the imported certificate.
	 */
	private String subjectName = null;

	/**
	 * Password typed for the soft key; reset to null after a failed import so that a later attempt
	 * needs a fresh entry.
	 */
	private String softKeyPassword = null;

	/**
	 * Read from the config in layoutComponents; it controls whether the soft key search button is
	 * shown and which info text onOpen uses.
	 */
	boolean searchEnabled = false;

	/**
	 * Path of the key file in use, saved with the key so the next loadSoftKeyFiles can find it
	 * again.
	 */
	private String keyFilePath = null;

	/**
	 * Storage file in the session data directory where SoftKeyFiles keeps the remembered key data;
	 * set by loadSoftKeyFiles.
	 */
	private String softKeyDataPath = null;

	// optional fields
	boolean readerSelectionEnabled = false;

	/**
	 * Reader description handed to the session, in one of the forms "PKCS#11", "PCSC: name" or
	 * "CT-API PortN name"; LoginThread builds it and selectPreferredReader parses it.
	 */
	private String preferredReader = null;

	/**
	 * PC/SC reader names asked from the session once and kept for later switches of the reader
	 * type; it stays null if that lookup fails.
	 */
	private String[] availableReaders = null;

	// controls and containers on this panel
	private StyledLabel certNameLabel = new StyledLabel();

	private JLabel cardLabel = new JLabel();

	/**
	 * Created by layoutComponents from the button factory, so they are null until that method has
	 * run.
	 */
	private ImageButton detailsButton, searchButton, softKeySearchButton, softKeyLoadButton,
			passwordOkButton;

	private JPasswordField softKeyPasswordField = new JPasswordField();

	private JLabel softKeyPasswordLabel = new JLabel();

	private StyledLabel cardInfoLabel = new StyledLabel();

	private StyledLabel cardSubjectLabel = new StyledLabel();

	private StyledLabel promptLabel = new StyledLabel();

	private ImageButton loginButton = new ImageButton();

	private StyledLabel infoLabel = new StyledLabel();

	private JPasswordField pinField = new JPasswordField();

	private StyledLabel pinLabel = new StyledLabel();

	private StyledLabel statusLabel = new StyledLabel();

	private StyledLabel softKeyFileLabel = new StyledLabel();

	private ImageButton cancelButton, helpButton;

	private ImagePanel arrowReader = new ImagePanel();

	private ImagePanel arrowPin = new ImagePanel();

	private ImagePanel arrowCard = new ImagePanel();

	private JPanel readerPanel = new JPanel();

	/**
	 * The selected index carries the reader type: 0 is CT-API, 1 is PC/SC and 2 is PKCS#11, in the
	 * order the items are added in layoutComponents.
	 */
	private JComboBox readerTypeBox = new JComboBox();

	private JComboBox readerNameBox = new JComboBox();

	/**
	 * Holds Port1 to Port4 by default; selectPreferredReader appends more entries when a stored
	 * port number is higher.
	 */
	private JComboBox portBox = new JComboBox();

	private JLabel readerLabel = new JLabel();

	/**
	 * Builds every control at a fixed position, applies fonts, colours, texts and images, reads
	 * the reader-selection and search flags from the config, and attaches one shared
	 * ButtonListener to all actionable controls. It must run before onOpen, because the buttons it
	 * creates are dereferenced there.
	 */
	@Override
	public void layoutComponents() {
		super.layoutComponents();
		int cur = Cursor.HAND_CURSOR;
		loginButton = buttonFactory.createButton("gfx/bLoginOff.gif", "gfx/bLoginOn.gif",
				getText(93000000), 71);
		cancelButton = buttonFactory.createButton("gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif",
				getText(91000000), 71);
		helpButton = buttonFactory.createButton("gfx/b_hilfe_off.gif", "gfx/b_hilfe_on.gif",
				getText(91000010), 71);
		searchButton = buttonFactory.createButton("gfx/bSmSrchOff.gif", "gfx/bSmSrchOn.gif",
				getText(91000029), 156);
		softKeySearchButton = buttonFactory.createButton("gfx/b_softkey_suchen_off.gif",
				"gfx/b_softkey_suchen_on.gif", getText(91000057), 156);
		softKeyLoadButton = buttonFactory.createButton(
				getText(92000805), 156);
		passwordOkButton = buttonFactory.createButton(getText(91000032), 71);
		detailsButton = buttonFactory.createButton("gfx/bCertOff.gif", "gfx/bCertOn.gif",
				getText(91000027), 156);
		// A null layout means each control shows only where its own setBounds or setLocation puts
		// it.
		setLayout(null);
		setSize(550, 457);
		certNameLabel.setFont(largeFont);
		certNameLabel.setBounds(190, 280, 300, 24);
		cardLabel.setFont(largeBoldFont);
		cardLabel.setBounds(15, 317, 156, 24);
		cardLabel.setLabelFor(loginButton);
		// CERT DETAILS
		detailsButton.setCursor(Cursor.getPredefinedCursor(cur));
		detailsButton.setFont(boldFont);
		detailsButton.setLocation(15, 284);
		certNameLabel.setLabelFor(detailsButton);
		// INSERT CARD PROMPT SEARCH FOR CARDS
		searchButton.setCursor(Cursor.getPredefinedCursor(cur));
		searchButton.setFont(boldFont);
		searchButton.setLocation(15, 227);
		infoLabel.setLabelFor(searchButton);
		infoLabel.addLabel(cardInfoLabel);
		infoLabel.addLabel(cardSubjectLabel);
		infoLabel.addLabel(promptLabel);
		cardInfoLabel.setFont(largeFont);
		cardInfoLabel.setBounds(190, 224, 318, 24);
		SeltaToSession session = getContext().getSession();
		AuthConfig config = session.getConfig();
		// Both flags are read here, before any visibility that depends on them is set below.
		readerSelectionEnabled = config.isReaderSelectionEnabled();
		searchEnabled = config.isSearchEnabled();
		softKeySearchButton.setLocation(15, 256);
		softKeySearchButton.setVisible(searchEnabled);
		add(softKeySearchButton);
		// SOFT KEY FILE SELECTION
		softKeyFileLabel.setFont(boldFont);
		softKeyFileLabel.setBounds(250, 229, 300, 20);
		softKeyFileLabel.setVisible(false);
		add(softKeyFileLabel);
		// SOFT KEY PASSWORD PROMPT
		softKeyPasswordLabel.setFont(boldFont);
		softKeyPasswordLabel.setText(getText(10020103) + ":");
		softKeyPasswordLabel.setBounds(250, 256, 300 + 252, 20);
		softKeyPasswordLabel.setVisible(false);
		add(softKeyPasswordLabel);
		// SOFT KEY PASSWORD
		softKeyPasswordField.setFont(boldFont);
		softKeyPasswordField.setBounds(250, 283, 200, 20);
		softKeyPasswordField.setVisible(false);
		softKeyPasswordField.addKeyListener(new PinKeyListener());
		add(softKeyPasswordField);
		softKeyLoadButton.setLocation(15, 229);
		softKeyLoadButton.setVisible(false);
		add(softKeyLoadButton);
		passwordOkButton.setLocation(455, 283);
		passwordOkButton.setVisible(false);
		add(passwordOkButton);
		// SUBJECT/TYPE LABEL
		cardSubjectLabel.setFont(largeFont);
		cardSubjectLabel.setBounds(190, 253, 300 + 35, 24);
		// PIN FIELD
		pinField.setFont(largeFont);
		// CANCEL
		cancelButton.setLocation(15, 403);
		cancelButton.setFont(boldFont);
		cancelButton.setCursor(Cursor.getPredefinedCursor(cur));
		// HELP
		helpButton.setCursor(Cursor.getPredefinedCursor(cur));
		helpButton.setFont(boldFont);
		helpButton.setLocation(120, 403);
		// PROMPT
		promptLabel.setFont(largeFont);
		promptLabel.setBounds(new Rectangle(15, 55, 380 + 129, 105));
		// LOGIN
		loginButton.setCursor(Cursor.getPredefinedCursor(cur));
		loginButton.setFont(boldFont);
		loginButton.setLocation(408, 403);
		// ***
		infoLabel.setFont(largeBoldFont);
		infoLabel.setBounds(15, 160, 509, 66);
		// The reader panel uses the same bounds (15, 160, 509, 66), so only one of the two is
		// shown.
		infoLabel.setVisible(!readerSelectionEnabled);
		//
		// reader selection
		if (readerSelectionEnabled) {
			readerPanel.setLayout(null);
			readerPanel.setBackground(backgroundColor);
			//
			readerLabel.setBackground(backgroundColor);
			readerLabel.setForeground(foregroundColor);
			readerLabel.setFont(largeBoldFont);
			readerLabel.setText(getText(92000834));
			readerLabel.setBounds(0, 0, 509, 18);
			readerPanel.add(readerLabel);
			//
			readerTypeBox.setBackground(backgroundColor);
			readerTypeBox.setForeground(foregroundColor);
			readerTypeBox.setFont(regularFont);
			readerTypeBox.addItem("CT-API");
			readerTypeBox.addItem("PC/SC");
			readerTypeBox.addItem("PKCS#11");
			readerTypeBox.setBounds(0, 30, 80, 24);
			readerTypeBox.addActionListener(new ReaderTypeListener());
			readerPanel.add(readerTypeBox);
			//
			readerNameBox.setBackground(backgroundColor);
			readerNameBox.setForeground(foregroundColor);
			readerNameBox.setFont(regularFont);
			readerNameBox.setBounds(85, 30, 350, 24);
			readerPanel.add(readerNameBox);
			//
			for (int i = 0; i < 4; ++i) {
				portBox.addItem("Port" + (i + 1));
			}
			portBox.setBackground(backgroundColor);
			portBox.setForeground(foregroundColor);
			portBox.setFont(regularFont);
			portBox.setBounds(439, 30, 70, 24);
			readerPanel.add(portBox);
			//
			readerPanel.setBounds(15, 160, 509, 66);
			readerPanel.setVisible(true);
		}
		// arrows
		arrowReader.setBounds(0, 163, 13, 11);
		arrowPin.setBounds(0, 324, 13, 11);
		// pin layout stuff
		pinField.setEchoChar('*');
		pinField.setBounds(432, 367, 72, 24);
		pinField.setVisible(false);
		pinLabel.setText("PIN:");
		pinLabel.setFont(largeBoldFont);
		pinLabel.setBounds(384, 367, 36, 24);
		pinLabel.setVisible(false);
		pinLabel.setLabelFor(pinField);
		pinLabel.addLabel(statusLabel);
		statusLabel.setFont(largeFont);
		statusLabel.setBounds(15, 340, 360, 64);
		statusLabel.setVisible(false);
		searchButton.setMnemonic('S');
		detailsButton.setMnemonic('D');
		cancelButton.setMnemonic('A');
		helpButton.setMnemonic('H');
		loginButton.setMnemonic('L');
		add(searchButton);
		add(detailsButton);
		add(cancelButton);
		add(helpButton);
		add(loginButton);
		add(promptLabel);
		add(pinField);
		add(pinLabel);
		add(arrowCard);
		add(infoLabel);
		add(readerPanel);
		add(cardInfoLabel);
		add(arrowReader);
		add(cardSubjectLabel);
		add(certNameLabel);
		add(cardLabel);
		add(arrowPin);
		add(statusLabel);
		// arrows
		arrowCard.setBounds(0, 59, 13, 11);
		// set localized strings
		cardLabel.setText(session.getText(93070002));
		promptLabel.setText(session.getText(93070008));
		loginButton.setToolTipText(session.getText(93070009));
		detailsButton.setToolTipText(session.getText(93070006));
		searchButton.setToolTipText(session.getText(93070007));
		cancelButton.setToolTipText(session.getText(91000000));
		helpButton.setToolTipText(session.getText(91000010));
		certNameLabel.setForeground(accentColor);
		cardInfoLabel.setForeground(accentColor);
		cardSubjectLabel.setForeground(accentColor);
		softKeyFileLabel.setBackground(backgroundColor);
		softKeyPasswordLabel.setBackground(backgroundColor);
		softKeyFileLabel.setForeground(foregroundColor);
		softKeyPasswordLabel.setForeground(foregroundColor);
		// button states and arrow images
		JarArchive archive = session.getArchive();
		loginButton.setState(2);
		cancelButton.setState(0);
		helpButton.setState(0);
		searchButton.setState(0);
		searchButton.requestFocus();
		detailsButton.setState(0);
		arrowReader.setArchive(archive);
		arrowReader.setImage("gfx/pfeil.gif");
		arrowPin.setArchive(archive);
		arrowPin.setImage("gfx/pfeil.gif");
		arrowCard.setArchive(archive);
		arrowCard.setImage("gfx/pfeil.gif");
		// A single listener instance serves all buttons and the PIN field; dispatchAction tells
		// them apart by the event source.
		ButtonListener listener = new ButtonListener();
		detailsButton.addActionListener(listener);
		searchButton.addActionListener(listener);
		loginButton.addActionListener(listener);
		pinField.addActionListener(listener);
		helpButton.addActionListener(listener);
		cancelButton.addActionListener(listener);
		softKeySearchButton.addActionListener(listener);
		softKeyLoadButton.addActionListener(listener);
		passwordOkButton.addActionListener(listener);
	}

	/**
	 * Refreshes the panel state and starts the automatic login or the soft
	 * key prompt if configured.
	 */
	@Override
	public void onOpen() {
		// Registers this panel for card events, then shows either the state of a card the session
		// already holds or a prompt to search for one.
		setSize(650, 550);
		getController().setListener(this);
		SeltaToSession session = getController().getSession();
		// refresh card info and status of a card the session holds open; one that is only in the
		// reader is read by Search
		SmartCard openCard = null;
		try {
			// A failure to read the open card is only logged, and the page then behaves as if no
			// card were present.
			openCard = session.getSmartCard();
		} catch (SeltaToException e) {
			Logger.logException(e);
		}
		if (null != openCard) {
			refreshCardInfo();
			updateCertificate();
			refreshCardState();
			loginButton.requestFocus();
		} else {
			searchButton.requestFocus();
		}
		detailsButton.setVisible(authenticated);
		infoLabel.setText(session.getText(searchEnabled ? 10020002 : 10020001));
		// If already authenticated, auto-login goes straight to the PIN check. Otherwise
		// auto-login starts a card read, or, when search and soft keys are both enabled, the soft
		// key prompt opens.
		if (authenticated) {
			if (session.getConfig().isAutoLogin()) {
				login(false);
			}
		} else {
			if (session.getConfig().isAutoLogin()) {
				startLogin();
			} else if (this.searchEnabled && session.getConfig().isSoftKeyEnabled()) {
				this.showSoftKeyPrompt();
			}
		}
		setMessage("");
		// Reloaded each time the page opens, so the reader controls reflect the session's current
		// reader.
		this.preferredReader = session.getCardReaderName();
		Logger.log("Preferred reader: " + this.preferredReader);
		if (this.readerSelectionEnabled) {
			selectPreferredReader();
		}
	}

	/**
	 * Selects the reader type, port and reader name given by the preferred
	 * reader in the reader selection controls.
	 */
	private final void selectPreferredReader() {
		// Works out the reader type from the prefix of the preferred reader, case-insensitively,
		// and then selects the matching name and port. Any form that is not recognised is only
		// logged, and the controls keep their current state.
		if (null != this.preferredReader) {
			// detect reader type
			String lowerCasePref = preferredReader.toLowerCase();
			if (lowerCasePref.startsWith("pkcs#11")) {
				this.readerTypeBox.setSelectedIndex(2);
			} else if (lowerCasePref.startsWith("pcsc:")) {
				this.readerTypeBox.setSelectedIndex(1);
				// "pcsc:" plus one space is six characters, so "PCSC: Reader X" yields "Reader X".
				// The loop does not stop at a match, so the last equal item stays selected.
				if (preferredReader.length() > 6) {
					String prefReader = preferredReader.substring(6);
					int count = readerNameBox.getItemCount();
					for (int i = 0; i < count; ++i) {
						if (prefReader.equalsIgnoreCase((String) this.readerNameBox
								.getItemAt(i))) {
							this.readerNameBox.setSelectedIndex(i);
						}
					}
				} else {
					Logger.log("Cannot select preferred reader '" + this.preferredReader + "'");
				}
			} else if (lowerCasePref.startsWith("ct-api")) {
				this.readerTypeBox.setSelectedIndex(0);
				// "ct-api" plus a space is seven characters. For "CT-API Port2 Reader X", the rest
				// is "port2 reader x" and the first space is at idx 5.
				if (this.preferredReader.length() > 7) {
					lowerCasePref = lowerCasePref.substring(7);
					int idx = lowerCasePref.indexOf(" ");
					// idx > 4 guarantees at least one character between "port" and the space, and
					// that character is parsed as the port number.
					if (lowerCasePref.startsWith("port") && idx > 4) {
						// determine port index
						try {
							int port = new Integer(lowerCasePref.substring(4, idx));
							// For port 6, this adds Port5 and Port6, so index 5 exists when it is
							// selected.
							if (port > 3) {
								for (int i = 4; i < port; ++i) {
									this.portBox.addItem("Port" + (i + 1));
								}
							}
							// The port number is 1-based, so Port2 becomes index 1; Math.max keeps
							// port 0 at index 0.
							this.portBox.setSelectedIndex(Math.max(0, port - 1));
							// select reader name
							if (lowerCasePref.length() > idx + 1) {
								lowerCasePref = lowerCasePref.substring(idx + 1).trim();
								int count = this.readerNameBox.getItemCount();
								for (int i = 0; i < count; ++i) {
									// An item matches when its lowercased name occurs within the
									// rest of the text, and the first such item wins.
									if (lowerCasePref.indexOf(((String) this.readerNameBox
											.getItemAt(i)).toLowerCase()) >= 0) {
										Logger.log("SELECTED");
										this.readerNameBox.setSelectedIndex(i);
										break;
									}
								}
							} else {
								Logger.log("Cannot select preferred reader '" + this.preferredReader
										+ "'");
							}
						} catch (Exception e) {
							Logger.log("Cannot select preferred reader '" + this.preferredReader + "'");
						}
					} else {
						Logger.log("Cannot select preferred reader '" + this.preferredReader + "'");
					}
				} else {
					Logger.log("Cannot select preferred reader '" + this.preferredReader + "'");
				}
			} else {
				Logger.log("Cannot select preferred reader '" + this.preferredReader + "'");
			}
		}
	}

	/**
	 * Populates the reader name box with known reader names which is used in
	 * case of CT-API.
	 * 
	 * @param selected
	 *            the reader name to select in the GUI box.
	 */
	private final void populateKnownReaders(String selected) {
		// Replaces the box contents with the static known names and selects the first name
		// contained in the previous selection, ignoring case.
		this.readerNameBox.removeAllItems();
		int total = ReaderNames.names.length;
		for (int i = 0; i < total; ++i) {
			this.readerNameBox.addItem(ReaderNames.names[i]);
		}
		if (null != selected) {
			for (int i = 0; i < total; ++i) {
				if (selected.toLowerCase().indexOf(ReaderNames.names[i].toLowerCase()) >= 0) {
					this.readerNameBox.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Populates the reader name box with names reported by PC/SC. The available
	 * PC/SC reader names are retrieved only once.
	 * 
	 * @param selected
	 *            the reader name to select in the GUI box.
	 */
	private final void populatePcscReaders(String selected) {
		// Only the first call asks the session for readers; later calls reuse the cached array or
		// show an empty box if that lookup failed.
		if (null == this.availableReaders) {
			SeltaToSession session = getContext().getSession();
			try {
				this.availableReaders = session.listCardReaders();
			} catch (Exception e) {
				Logger.log("Could not retrieve available PC/SC readers: " + e.getMessage());
			}
		}
		this.readerNameBox.removeAllItems();
		int total = null == this.availableReaders ? 0 : this.availableReaders.length;
		for (int i = 0; i < total; ++i) {
			this.readerNameBox.addItem(this.availableReaders[i]);
		}
		if (null != selected) {
			for (int i = 0; i < total; ++i) {
				// The match runs the other way from populateKnownReaders: here the available name
				// must contain the previous selection.
				if (this.availableReaders[i].toLowerCase().indexOf(selected.toLowerCase()) >= 0) {
					this.readerNameBox.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Turns every action button on or off together; login uses it to frame a login attempt.
	 */
	private final void setButtonsEnabled(boolean enabled) {
		this.detailsButton.setEnabled(enabled);
		this.searchButton.setEnabled(enabled);
		this.softKeySearchButton.setEnabled(enabled);
		this.softKeyLoadButton.setEnabled(enabled);
		this.passwordOkButton.setEnabled(enabled);
		this.loginButton.setEnabled(enabled);
		this.cancelButton.setEnabled(enabled);
		this.helpButton.setEnabled(enabled);
	}

	/**
	 * Reads the PIN-related data from the session card and then shows or hides the PIN label, the
	 * PIN field and the status text. Focus goes to the PIN field when a PIN is still needed and to
	 * the login button otherwise.
	 */
	private final void refreshCardState() {
		SeltaToSession session = getContext().getSession();
		// Both flags are reset first, so a failure to read the card leaves the panel in the no-PIN
		// state.
		this.tokenPinVerified = false;
		this.hasPinCard = false;
		int maxRetries = 0;
		int retriesLeft = 0;
		String cardName = null;
		boolean pinRequired = session.getConfig().isPinRequired();
		// checks if card requires a PIN verification
		try {
			SmartCard card = session.getSmartCard();
			this.hasPinCard = (card instanceof CardInfo && !(card instanceof PlainCardInfo));
			if (hasPinCard) {
				CardInfo cardInfo = (CardInfo) card;
				maxRetries = cardInfo.getMaxRetries();
				retriesLeft = cardInfo.getRetriesLeft();
				cardName = cardInfo.getCardName();
				this.tokenPinVerified = pinRequired && card.isPinVerified();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		// The PIN is asked for only after the certificate check has authenticated the user, on a
		// PIN card whose PIN is not yet verified.
		this.pinLabel.setVisible(this.authenticated && this.hasPinCard && !this.tokenPinVerified);
		this.pinField.setVisible(this.authenticated && this.hasPinCard && !this.tokenPinVerified);
		if (this.authenticated && this.hasPinCard && !this.tokenPinVerified) {
			this.pinField.requestFocus();
		} else {
			loginButton.requestFocus();
		}
		this.statusLabel.setVisible(this.authenticated && this.hasPinCard);
		if (this.authenticated && this.hasPinCard) {
			String retriesStr = "";
			// A count that differs from the maximum, such as 3 and 1, uses the two-value message;
			// unused retries use the single-value one.
			if (maxRetries != retriesLeft) {
				String[] params = { Integer.toString(maxRetries), Integer.toString(retriesLeft) };
				retriesStr = Messages.format(90000301, params) + ", ";
			} else {
				retriesStr = session.getFormattedText(90000302, Integer
						.toString(maxRetries))
						+ ", ";
			}
			String statusText = "";
			if (!this.tokenPinVerified) {
				statusText = session.getFormattedText(90000304, cardName)
						+ retriesStr;
			}
			statusText += session.getText(93130038);
			// Upper-cases the first character of the combined text, since the message fragments
			// may start in lower case.
			statusText = Character.toUpperCase(statusText.charAt(0)) + statusText.substring(1);
			this.statusLabel.setText(statusText);
		}
		setMessage("");
	}

	/**
	 * Authenticates the user either with smart card and pin or with a password
	 * for the softkey.
	 * 
	 * @return true on success, false otherwise
	 */
	private final boolean authenticatePin(boolean remember) {
		// The soft key path runs a quiet-off import, which detaches this panel as listener for its
		// duration. The card path reads the PIN from the field unless the card already reports it
		// verified.
		SeltaToSession session = getContext().getSession();
		// Having loaded soft key data takes precedence over any card in the reader.
		if (this.softKeyData != null) {
			String error = importSoftKey(false, false);
			if (null != error) {
				session.getDialogFactory().createDialog(getWindow(), error).setVisible(true);
				this.softKeyPassword = null;
				return false;
			}
		} else if (this.hasPinCard && session.needsPin()) {
			String pin = null;
			// When the PIN is already verified, the PIN stays null and the session is asked to
			// authenticate without one.
			if (!this.tokenPinVerified) {
				pin = this.pinField.getText().trim();
				if (0 == pin.length()) {
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93100017))
							.setVisible(true);
					this.pinField.requestFocus();
					return false;
				}
			}
			try {
				session.authenticateWithPin(pin);
			} catch (Exception e) {
				Logger.logException(e);
				// the status shows the tries left after the failed check
				refreshCardState();
				return false;
			}
			// The PIN text is cleared only after a successful check.
			this.pinField.setText("");
		}
		return true;
	}

	/**
	 * Maps the source of an action event to its handler; sources it does not know are ignored.
	 */
	private final void dispatchAction(Object src) {
		if (src == detailsButton) {
			showCertificate();
		} else if (src == searchButton) {
			startLogin();
		} else if (src == loginButton) {
			login(true);
		} else if (src == pinField) {
			onPinEntered();
		} else if (src == helpButton) {
			onHelp();
		} else if (src == cancelButton) {
			onCancel();
		} else if (src == softKeySearchButton) {
			// show soft key form
			showSoftKeyPrompt();
		} else if (src == softKeyLoadButton) {
			// choose and read the soft key file
			chooseSoftKeyFile();
		} else if (src == passwordOkButton) {
			// import the soft key with the entered password
			submitSoftKeyPassword();
		}
	}

	/**
	 * The context is expected to be a SmartcardWizard; any other context type fails with a
	 * ClassCastException.
	 */
	public SmartcardWizard getController() {
		return (SmartcardWizard) getContext();
	}

	/**
	 * Reading a card runs on its own thread, so the caller returns at once.
	 */
	final void startLogin() {
		LoginThread thread = new LoginThread();
		thread.start();
	}

	/**
	 * Shows the text of the first certificate on the session card in a dialog; a failure to get it
	 * shows an error dialog instead.
	 */
	final void showCertificate() {
		SeltaToSession session = getController().getSession();
		String cert = null;
		try {
			cert = session.getCardCertificates()[0].toString();
		} catch (Exception e) {
			session.getDialogFactory().createDialog(getWindow(),
					session.getText(90000018) + e.getMessage()).setVisible(true);
		}
		if (null != cert) {
			showDialog(session.getText(93070012), cert, null);
		}
	}

	/**
	 * Tells the user about the certificate and puts up a dialog if some
	 * information is missing. Also enables the certificate viewer button.
	 */
	private final void updateCertificate() {
		// Every exception, including one from the session or from dialog creation, is logged here
		// and leaves the flags as they stood at that point.
		try {
			SeltaToSession session = getController().getSession();
			if (null != session) {
				// An NpaCard is never treated as authenticated here. A message is shown, then the
				// eID pages follow with the card kept open.
				if (session.getSmartCard() instanceof NpaCard) {
					// The eID panel is shown after the message, with authenticated left false so
					// that the certificate info is cleared below.
					authenticated = false;
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93070026)).setVisible(
							true);
					showPanel("DlgEpaPermisCertDetails");
				} else {
					// obtain certificate from card
					CardCertificate cert = null;
					try {
						cert = session.getCardCertificates()[0];
					} catch (Exception e) {
						Logger.logException(e);
						session.getDialogFactory().createDialog(getWindow(),
								session.getText(93070014)).setVisible(true);
					}
					// Reset before the checks, so only a certificate that passes all of them sets
					// it to true again.
					authenticated = false;
					if (null != cert) {
						boolean certOk = true;
						// check for some serious problems in the certificate
						if (!session.getConfig().isCertCheckEnabled()) {
							if (cert.isExpired()) {
								certOk = false;
								session.getDialogFactory()
										.createDialog(
												getWindow(),
												session
														.getText(93070015)
														+ cert.getSubjectName().getCommonName()
														+ session
																.getText(93070016))
										.setVisible(true);
							}
						}
						// check for expiry
						int daysRemaining = session.getDaysUntilExpiry();
						if (daysRemaining >= 0) {
							if (session.getConfig().getValidityDays() > daysRemaining) {
								session.getDialogFactory().createDialog(
										getWindow(),
										session.getText(93070023)
												+ " "
												+ daysRemaining
												+ " "
												+ session
														.getText(93070024))
										.setVisible(true);
							}
							if (certOk) {
								certNameLabel.setText(cert.getSubjectName().getDisplayName());
								certNameLabel.setVisible(true);
								authenticated = true;
							}
						} else {
							Logger.log("cert expired since " + cert.getExpiryDate());
							DateFormat fmt = DateFormat.getDateInstance(DateFormat.FULL);
							session.getDialogFactory().createDialog(
									getWindow(),
									session.getText(93070025) + " "
											+ fmt.format(cert.getExpiryDate()) + ".").setVisible(
									true);
						}
					}
				}
			}
			// Any failed check wipes the name, the subject and the message, so stale data from an
			// earlier card is not shown.
			if (!authenticated) {
				clearCertificateInfo();
			}
			detailsButton.setVisible(authenticated);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Empties the certificate name, the card subject and the page message together.
	 */
	private final void clearCertificateInfo() {
		String empty = "";
		certNameLabel.setText(empty);
		cardSubjectLabel.setText(empty);
		setMessage(empty);
	}

	/**
	 * Looks for remembered soft key files through SoftKeyFiles, using the filters and default
	 * subject from the config. The data is taken only if a non-empty key comes back.
	 */
	private final void loadSoftKeyFiles() {
		SeltaToSession session = getController().getSession();
		this.softKeyData = null;
		this.softCertData = null;
		// try to reuse subject from previously used key file
		softKeyDataPath = session.getDataDirectory() + File.separator
				+ "softwareKeyData.base64";
		if (null == this.softKeyData) {
			AuthConfig config = session.getConfig();
			String keyFilter = config.getSoftKeyFilter();
			String certFilter = config.getSoftCertFilter();
			subjectName = config.getDefaultSubject();
			boolean autoLoad = config.isSoftKeyEncrypted();
			// These empty holders are filled by SoftKeyFiles.load, which also returns the subject
			// and adds the found key file paths to keyFiles.
			ByteArray keyData = new ByteArray(new byte[0]);
			ByteArray certData = new ByteArray(new byte[0]);
			Vector keyFiles = new Vector();
			subjectName = SoftKeyFiles.load(keyData, certData, keyFilter, certFilter, subjectName,
					this.softKeyDataPath, autoLoad, keyFiles);
			if (!keyFiles.isEmpty()) {
				this.keyFilePath = (String) keyFiles.firstElement();
			}
			// Empty key data leaves softKeyData null, and the prompt then offers only the load
			// button.
			if (keyData.getBytes().length > 0) {
				this.softKeyData = keyData.getBytes();
				this.softCertData = certData.getBytes().length > 0 ? certData.getBytes() : null;
			}
		}
	}

	/**
	 * Reveals the soft key prompt after looking for a previously used key
	 * file.
	 */
	private final void showSoftKeyPrompt() {
		// Swaps the card controls for the soft key controls. The password controls appear only
		// when a remembered key was found.
		loadSoftKeyFiles();
		cardInfoLabel.setText("");
		// The formatted info text gets an extra fragment only when a stored key is available.
		infoLabel.setText(getFormattedText(10020004, null == this.softKeyData ? ""
				: getText(10020005)));
		arrowReader.setVisible(true);
		cardSubjectLabel.setText("");
		searchButton.setVisible(false);
		loginButton.setVisible(false);
		softKeySearchButton.setVisible(false);
		softKeyLoadButton.setVisible(true);
		if (this.softKeyData != null) {
			certNameLabel.setVisible(false);
			softKeyFileLabel.setVisible(true);
			softKeyPasswordLabel.setVisible(true);
			softKeyPasswordField.setVisible(true);
			passwordOkButton.setVisible(true);
			softKeyPasswordField.requestFocus();
		}
	}

	/**
	 * Lets the user choose a soft key file, reads it and sets soft key data,
	 * cert, subject and password to null before.
	 */
	private final void chooseSoftKeyFile() {
		// Clears every piece of earlier soft key state before the file dialog opens, so a
		// cancelled or failed choice leaves no key loaded.
		cardInfoLabel.setText("");
		certNameLabel.setText("");
		detailsButton.setVisible(false);
		softKeySearchButton.setVisible(false);
		softKeyFileLabel.setVisible(false);
		softKeyPasswordLabel.setVisible(false);
		softKeyPasswordField.setVisible(false);
		passwordOkButton.setVisible(false);
		this.softKeyData = null;
		this.softCertData = null;
		this.subjectName = null;
		this.softKeyPassword = null;
		this.softKeyPasswordField.setText("");
		SeltaToSession session = getController().getSession();
		FileSelection selection = session.chooseFile("pkcs8; p8; pkcs12; p12; pfx", null,
				getText(91000058));
		if (null != selection) {
			String dir = selection.getDirectory();
			String file = selection.getFileName();
			if (null != dir && null != file) {
				// Directory and file name are joined as they are, with no separator added.
				this.keyFilePath = dir + file;
				try {
					this.softKeyData = ResourceLoader.readFile(this.keyFilePath);
					softKeyFileLabel.setText(file);
					softKeyFileLabel.setVisible(true);
				} catch (IOException e) {
					Logger.log("Can not read soft key file " + keyFilePath + " : " + e.toString());
				}
			}
		}
		// Shows the password controls only when the chosen file could be read.
		if (this.softKeyData != null) {
			certNameLabel.setVisible(false);
			softKeyFileLabel.setVisible(true);
			softKeyPasswordLabel.setVisible(true);
			softKeyPasswordField.setVisible(true);
			passwordOkButton.setVisible(true);
			softKeyPasswordField.requestFocus();
		}
	}

	/**
	 * Takes the trimmed password; an empty entry does nothing. Otherwise it hides the password
	 * controls and imports the key with remember and quiet both set.
	 */
	private final void submitSoftKeyPassword() {
		this.softKeyPassword = this.softKeyPasswordField.getText().trim();
		int size = null == this.softKeyPassword ? 0 : this.softKeyPassword.length();
		if (size > 0) {
			this.softKeyPasswordField.setVisible(false);
			this.softKeyPasswordLabel.setVisible(false);
			this.softKeyFileLabel.setVisible(false);
			this.softKeyLoadButton.setVisible(false);
			this.passwordOkButton.setVisible(false);
			SeltaToSession session = getController().getSession();
			boolean softKeyEnabled = session.getConfig().isSoftKeyEnabled();
			// With remember set, a successful import is saved for later use; with quiet set, this
			// panel stays registered as listener.
			String error = importSoftKey(true, true);
			if (null != error) {
				session.getDialogFactory().createDialog(getWindow(),
						getText(10020105)).setVisible(true);
				this.softKeyPassword = null;
				this.softKeyPasswordField.setText("");
			} else {
				updateCertificate();
			}
			// When soft keys are disabled in the config, the card search controls come back after
			// the import.
			if (!softKeyEnabled) {
				searchButton.setVisible(true);
				softKeySearchButton.setVisible(true);
			}
			this.loginButton.setVisible(null == error);
			boolean autoLogin = session.getConfig().isLoginAfterImport();
			// After a successful import the login follows immediately if the config asks for it;
			// after a failure with soft keys enabled, the prompt opens again.
			if (null == error && autoLogin) {
				login(true);
			} else if (null != error && softKeyEnabled) {
				// offer the soft key prompt again
				showSoftKeyPrompt();
			} else {
				loginButton.requestFocus();
			}
		}
	}

	/**
	 * Parses the key file with the password. If necessary also obtains and
	 * parses a certificate file, then logs in with the soft key.
	 * 
	 * @param remember
	 *            whether key, certificate and subject are saved for later use
	 * @param quiet
	 *            if false, this panel is detached as listener during the login
	 * @return an error message in case of of a soft key error, otherwise null
	 */
	private final String importSoftKey(boolean remember, boolean quiet) {
		// First tries to read the data as a raw key file with the password. If that fails, it
		// reads the data as a key store holding its own certificates. Both parse errors are
		// logged, and only the second one's message is returned.
		SeltaToSession session = getController().getSession();
		boolean rawKey = false;
		try {
			KeyStoreLoader.load(new ByteArrayInputStream(this.softKeyData), softKeyPassword);
			// Reaching this line means the data is a raw key, which needs a separate certificate.
			rawKey = true;
		} catch (Exception e) {
			// otherwise the key file needs to contain the certificates as well
			ByteArrayInputStream stream = new ByteArrayInputStream(this.softKeyData);
			try {
				KeyStoreReader reader = new KeyStoreReader(stream, softKeyPassword);
				// A key store carries its own certificates, so any separate certificate data is
				// dropped.
				this.softCertData = null;
				CardCertificate[] certs = reader.getCertificates();
				if (null != certs && certs.length > 0) {
					subjectName = certs[0].getSubjectName().getCommonName();
				}
			} catch (Exception e1) {
				// key file cannot be parsed
				Logger.logException(e);
				Logger.logException(e1);
				return "Private key cannot be parsed: " + e1.getMessage();
			}
		}
		// A cancelled certificate dialog leaves softCertData null, and login proceeds without a
		// certificate.
		if (rawKey) {
			if (null == this.softCertData) {
				FileSelection selection = session.chooseFile("der; cer", null,
						getText(91000059));
				if (null != selection) {
					String dir = selection.getDirectory();
					String file = selection.getFileName();
					if (null != dir && null != file) {
						String path = dir + file;
						try {
							this.softCertData = ResourceLoader.readFile(path);
						} catch (IOException e) {
							return "Can not read soft cert file " + path + " : " + e.toString();
						}
					}
				}
			}
			try {
				// If the certificate cannot be parsed, the earlier subject name is kept.
				subjectName = new CardCertificate(this.softCertData).getSubjectName().getDisplayName();
			} catch (Exception e) {
				// no certificate yet
			}
		}
		try {
			// When not quiet, this panel stops receiving card events while loginToCard runs and is
			// reattached after it returns or throws.
			if (!quiet) {
				// Detaching here means card events raised by loginToCard do not reach this panel.
				getController().setListener(null);
			}
			try {
				session.loginToCard(new CardTarget(this.softKeyData, this.softCertData), softKeyPassword);
			} finally {
				if (!quiet) {
					getController().setListener(this);
				}
			}
			// Runs only after a successful loginToCard; a failure jumps to the catch and returns
			// an error text.
			softKeyFileLabel.setText(subjectName);
			// Saving happens only on the interactive import path; authenticatePin passes false.
			if (remember) {
				SoftKeyFiles.save(this.softKeyData, this.softCertData, this.subjectName,
						this.keyFilePath, this.softKeyDataPath);
			}
		} catch (Exception e) {
			return "Error: " + e;
		}
		return null;
	}

	/**
	 * Called as a CardListener method, since onOpen and importSoftKey register this panel with the
	 * controller.
	 */
	public void forward(CardSlot slot, SmartCard card, ChangeEvent change) {
		// we don't react on card events here
	}

	public void proceed() {
		// nor on the end of a card change
	}

	/**
	 * Reloads the card texts and drops authentication, so the next login must pass the certificate
	 * check again.
	 */
	public void resetView() {
		refreshCardInfo();
		clearCertificateInfo();
		authenticated = false;
		setMessage("");
	}

	/**
	 * Sets the card info text field from the current crypto card instance.
	 */
	private final void refreshCardInfo() {
		// The label is emptied first, so it stays blank if reading the card throws.
		try {
			cardInfoLabel.setText("");
			SeltaToSession session = getController().getSession();
			cardInfoLabel.setText(session.getSmartCard().getCardInfoText());
			cardSubjectLabel.setText(session.getSmartCard().getCardSubject());
		} catch (Exception e) {
			/* ignore */
		}
	}

	/**
	 * Without authentication a card read is started, and it calls back here with remember false
	 * once the certificate passes. With authentication the PIN or soft key is checked, and the
	 * wizard finishes on success.
	 */
	final void login(boolean remember) {
		setButtonsEnabled(false);
		// prompt for pin, soft key
		if (!this.authenticated) {
			LoginThread thread = new LoginThread();
			thread.start();
		} else {
			if (authenticatePin(remember)) {
				getController().finish(null);
			}
		}
		// This runs right after the thread starts, so the buttons are enabled again while the card
		// read is still running.
		setButtonsEnabled(true);
	}

	/**
	 * Pressing Enter in the PIN field acts like the login button.
	 */
	final void onPinEntered() {
		login(true);
	}

	final void onHelp() {
		getContext().showHelp();
	}

	final void onCancel() {
		getContext().close();
	}

	/**
	 * When the reader type changes, it shows the name box for CT-API and PC/SC and the port box
	 * only for CT-API, and refills the names. The previous selection is carried over as the match
	 * text.
	 */
	public class ReaderTypeListener implements ActionListener {
		/**
		 * Handles changes on the reader type selection.
		 * 
		 * @param e
		 *            the generating event object
		 */
		public void actionPerformed(ActionEvent e) {
			// The selection is read before the box is cleared, so it can be matched in the new
			// list.
			String oldString = CardLoginPanel.this.readerNameBox.getItemCount() > 0
					? (String) CardLoginPanel.this.readerNameBox.getSelectedItem() : null;
			// hide/show port selection
			int sel = CardLoginPanel.this.readerTypeBox.getSelectedIndex();
			CardLoginPanel.this.readerNameBox.setVisible(sel == 0 || sel == 1);
			CardLoginPanel.this.portBox.setVisible(sel == 0);
			if (sel == 0) {
				populateKnownReaders(oldString);
			} else if (sel == 1) {
				populatePcscReaders(oldString);
			}
		}
	}

	/**
	 * Implements a listener for the soft key password field. After a "return"
	 * entered, the password is submitted.
	 */
	class PinKeyListener extends KeyAdapter {
		/**
		 * Enter submits the password; other keys go to the default handling.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				submitSoftKeyPassword();
			} else {
				super.keyReleased(e);
			}
		}
	}

	/**
	 * Reads the card through the session off the calling thread and then repeats the certificate
	 * and PIN checks. If the certificate passes, it continues into login.
	 */
	class LoginThread extends Thread {
		public LoginThread() {
		}

		@Override
		public void run() {
			SeltaToSession session = getController().getSession();
			// determine reader name
			if (CardLoginPanel.this.readerSelectionEnabled) {
				int type = CardLoginPanel.this.readerTypeBox.getSelectedIndex();
				boolean invalid = type < 0;
				if (!invalid) {
					// set reader type and name from selection
					if (type == 2) { // PKCS#11
						CardLoginPanel.this.preferredReader = "PKCS#11";
					} else {
						// any non-PKCS#11 reader needs a reader name
						if (CardLoginPanel.this.readerNameBox.getSelectedIndex() < 0) {
							invalid = true;
						} else {
							if (type == 0) {
								if (CardLoginPanel.this.readerNameBox.getSelectedIndex() < 0) {
									invalid = true;
								} else {
									// With Port2 and "Reader X", this gives "CT-API Port2 Reader
									// X", the form that selectPreferredReader parses back.
									CardLoginPanel.this.preferredReader = "CT-API "
											+ CardLoginPanel.this.portBox.getSelectedItem()
											+ " ";
								}
							} else {
								CardLoginPanel.this.preferredReader = "PCSC: ";
							}
							if (!invalid) {
								CardLoginPanel.this.preferredReader += CardLoginPanel.this.readerNameBox
										.getSelectedItem();
							}
						}
					}
				}
				// An invalid choice shows a dialog and ends the thread without touching the
				// session.
				if (invalid) {
					session.getDialogFactory().createDialog(getWindow(),
							getText(92000834)).setVisible(true);
					return;
				}
			}
			try {
				Logger.fine("Try to connect to reader '"
						+ CardLoginPanel.this.preferredReader + "'");
				session.loginWithCardReader(CardLoginPanel.this.preferredReader);
			} catch (IOException e) {
				// error getting smart card
				Logger.logException(e);
				String text = session.getText(93070017);
				Logger.log(text + e);
				session.getDialogFactory().createDialog(getWindow(), text + e.getMessage()).setVisible(true);
				getController().navigateTo(text);
				return;
			} catch (SeltaToException wizardEx) {
				// handle known status codes
				Logger.logException(wizardEx);
				Logger.log("initCryptoCardAdapter: " + wizardEx.toString());
				// Status codes 600, 601, 605 and 606 each get their own message; any other code
				// shows a generic text with the exception.
				switch (wizardEx.getStatus()) {
				case 600:
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93070018)).setVisible(true);
					break;
				case 601:
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93070019)
									+ wizardEx.getMessage()).setVisible(true);
					break;
				case 605:
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93070020)).setVisible(
							true);
					break;
				case 606:
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93070021)).setVisible(true);
					break;
				default:
					session.getDialogFactory().createDialog(getWindow(),
							session.getText(93070022) + wizardEx).setVisible(
							true);
					break;
				}
				return;
			} catch (Exception e) {
				Logger.logException(e);
				Logger.log("Fehler beim Lesen von der Smart Card! " + e);
				return;
			}
			try {
				SmartCard smartCard = session.getSmartCard();
				// For a signature-capable card, a transport PIN that is still set shows a message
				// and starts the card monitor. A failure of this check assumes the PIN has been
				// set.
				if (null != smartCard && smartCard instanceof SignatureCapable) {
					boolean pinSet = true;
					try {
						pinSet = !((SignatureCapable) smartCard).isTransportPinSet();
					} catch (Exception e) {
						Logger
								.error("Could not check wether the authentication transport PIN has been replaced with a user PIN already: "
										+ e.getMessage());
						Logger.logException(e);
					}
					if (!pinSet) {
						Logger.error("No authentication PIN has been set yet");
						Logger.error(session.getText(12000012));
						session.getDialogFactory().createDialog(getWindow(),
								session.getText(12000012)).setVisible(
								true);
						session.startCardMonitor();
					}
				}
			} catch (Exception e) {
			}
			// Cleared so that only updateCertificate can grant authentication for the card just
			// read.
			authenticated = false;
			refreshCardInfo();
			updateCertificate();
			refreshCardState();
			// The second call to login takes the PIN path because authenticated is now true, so
			// the threads do not chain further.
			if (authenticated) {
				login(false);
			}
		}
	}

	/**
	 * handles the click actions on dialog buttons
	 */
	class ButtonListener implements ActionListener {
		/**
		 * This method is called if a button has been pressed or an other action
		 * occurs.
		 * 
		 * @param e
		 *            the action event
		 */
		public void actionPerformed(ActionEvent e) {
			// Every action is passed on by its source object to dispatchAction.
			dispatchAction(e.getSource());
		}
	}
}
