/*
 * Lets the user review the terminal rights of a certificate request as check boxes, enter a card
 * PIN when the reader cannot take it, and then log in. onOpen runs loadPermissions, which stores
 * the request in permissionHolder and adds a checked box for each requested right, and then
 * updateStatus, which sets pinNotRequired and the status text. The login button, or Enter in the
 * PIN field, leads to startLogin. startLogin calls savePermissions, which writes the boxes back
 * into the request's rights and runs terminal authentication with the PIN. On success, LoginThread
 * completes the login in the background and reports to the SmartcardWizard controller.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class LoginPermissionPanel extends DialogPanel {

	/**
	 * Set by updateStatus: true only when the config enables the pin pad and the card supports a
	 * secure keypad; the PIN field is then hidden and savePermissions passes a null PIN.
	 */
	private boolean pinNotRequired = false;

	/**
	 * Certificate request info stored by loadPermissions; savePermissions rewrites its rights from
	 * the boxes and hands the holder to runTerminalAuth.
	 */
	private AuthorizationTemplate permissionHolder;

	/**
	 * Shown by startLogin in place of the login button while LoginThread runs, which removes it.
	 */
	private ProgressIndicator indicator;

	/**
	 * Completes the login off the event thread after savePermissions has succeeded. On success it
	 * passes the session token to the controller's finish; on any exception it logs it, shows a
	 * dialog with the exception message and refreshes the status.
	 */
	class LoginThread extends Thread {

		@Override
		public void run() {
			SeltaToSession session = getContext().getSession();
			try {
				SmartCard smartcard = session.getSmartCard();
				SessionToken token = session.performAuthentication((NpaCard) smartcard);
				session.startSessionLogin(token);
				getController().finish(token);
			}
			catch (Exception e) {
				Logger.logException(e);
				session.getDialogFactory().createDialog(
						getWindow(), getText(93160028) + e.getMessage()).setVisible(true);
				updateStatus();
			}

			// Runs after both success and failure, and goes through invokeLater because this
			// thread must not change Swing components directly.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					remove(indicator);
					setButtonsVisible(true);
				}
			});
		}
	}

	private ImageButton loginButton = new ImageButton();

	private ImageButton cancelButton;

	private ImageButton helpButton;

	private JPanel checkBoxPanel = new JPanel();

	private JPanel listPanel = new JPanel();

	private StyledLabel titleLabel = new StyledLabel();

	/**
	 * Box n+1 stands for terminal right n for n from 0 to 7, boxes 9 to 17 for rights 8 to 16, and
	 * boxes 18 to 21 for rights 24, 25, 36 and 37, in both loadPermissions and savePermissions.
	 */
	private JCheckBox permissionBox1 = new JCheckBox();

	private JCheckBox permissionBox2 = new JCheckBox();

	private JCheckBox permissionBox3 = new JCheckBox();

	private JCheckBox permissionBox4 = new JCheckBox();

	private JCheckBox permissionBox5 = new JCheckBox();

	private JCheckBox permissionBox6 = new JCheckBox();

	private JCheckBox permissionBox7 = new JCheckBox();

	private JCheckBox permissionBox8 = new JCheckBox();

	private JCheckBox permissionBox9 = new JCheckBox();

	private JCheckBox permissionBox10 = new JCheckBox();

	private JCheckBox permissionBox11 = new JCheckBox();

	private JCheckBox permissionBox12 = new JCheckBox();

	private JCheckBox permissionBox13 = new JCheckBox();

	private JCheckBox permissionBox14 = new JCheckBox();

	private JCheckBox permissionBox15 = new JCheckBox();

	private JCheckBox permissionBox16 = new JCheckBox();

	private JCheckBox permissionBox17 = new JCheckBox();

	private JCheckBox permissionBox18 = new JCheckBox();

	private JCheckBox permissionBox19 = new JCheckBox();

	private JCheckBox permissionBox20 = new JCheckBox();

	private JCheckBox permissionBox21 = new JCheckBox();

	private JPasswordField pinField = new JPasswordField();

	private StyledLabel pinLabel = new StyledLabel();

	private StyledLabel statusLabel = new StyledLabel();

	/**
	 * One listener serves all four controls; Enter in the PIN field goes through submitPin to the
	 * same startLogin as the login button.
	 */
	class LoginButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			if (source == loginButton)
				startLogin(true);
			else if (source == pinField)
				submitPin();
			else if (source == helpButton)
				showHelp();
			else if (source == cancelButton)
				cancel();
		}
	}

	/**
	 * Creates the three buttons from the inherited buttonFactory first, because they are
	 * positioned and wired later in this method, then places every component absolutely in the
	 * 550x457 panel.
	 */
	@Override
	public void layoutComponents() {
		super.layoutComponents();
		SeltaToSession session = getContext().getSession();
		final Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		loginButton = buttonFactory.createButton(
				"gfx/bLoginOff.gif", "gfx/bLoginOn.gif",
				getText(93000000), 71);

		cancelButton = buttonFactory.createButton(
				"gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif",
				getText(91000000), 71);
		
		helpButton = buttonFactory.createButton(
				"gfx/b_hilfe_off.gif", "gfx/b_hilfe_on.gif",
				getText(91000010), 71);
		
		setLayout(null);
		setSize(new Dimension(550, 457));
		Font plainFont = new Font("Dialog", Font.PLAIN, 12);
		Font boldFont = new Font("Dialog", Font.BOLD, 12);
		titleLabel.setBounds(0, 30, 530, 40);
		titleLabel.setText(session.getUserName() + getText(93160001));
		titleLabel.setForeground(accentColor);
		add(titleLabel);
		listPanel.setBounds(0, 70, 530, 280);
		listPanel.setBackground(Color.WHITE);
		// Boxes stack vertically in a scroll pane inside the titled list panel; none is added
		// here, because loadPermissions adds only those for rights present in the request.
		checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
		checkBoxPanel.setBackground(Color.WHITE);
		TitledBorder title = new TitledBorder(BorderFactory.createLineBorder(
				Color.lightGray, 1), getText(93160002));
		title.setTitleFont(boldFont);
		title.setTitleColor(accentColor);
		listPanel.setBorder(title);
		listPanel.setLayout(new BorderLayout());
		add(listPanel);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(checkBoxPanel);
		listPanel.add(scrollPane);
		// All 21 boxes get the same colours and bold font; only their text keys differ, and these
		// run consecutively from box 1 to box 21.
		permissionBox1.setForeground(accentColor);
		permissionBox1.setFont(boldFont);
		permissionBox1.setBackground(Color.WHITE);
		permissionBox1.setText(getText(93160003));
		permissionBox2.setForeground(accentColor);
		permissionBox2.setFont(boldFont);
		permissionBox2.setBackground(Color.WHITE);
		permissionBox2.setText(getText(93160004));
		permissionBox3.setForeground(accentColor);
		permissionBox3.setFont(boldFont);
		permissionBox3.setBackground(Color.WHITE);
		permissionBox3.setText(getText(93160005));
		permissionBox4.setForeground(accentColor);
		permissionBox4.setFont(boldFont);
		permissionBox4.setBackground(Color.WHITE);
		permissionBox4.setText(getText(93160006));
		permissionBox5.setForeground(accentColor);
		permissionBox5.setFont(boldFont);
		permissionBox5.setBackground(Color.WHITE);
		permissionBox5.setText(getText(93160007));
		permissionBox6.setForeground(accentColor);
		permissionBox6.setFont(boldFont);
		permissionBox6.setBackground(Color.WHITE);
		permissionBox6.setText(getText(93160008));
		permissionBox7.setForeground(accentColor);
		permissionBox7.setFont(boldFont);
		permissionBox7.setBackground(Color.WHITE);
		permissionBox7.setText(getText(93160009));
		permissionBox8.setForeground(accentColor);
		permissionBox8.setFont(boldFont);
		permissionBox8.setBackground(Color.WHITE);
		permissionBox8.setText(getText(93160010));
		permissionBox9.setForeground(accentColor);
		permissionBox9.setFont(boldFont);
		permissionBox9.setBackground(Color.WHITE);
		permissionBox9.setText(getText(93160011));
		permissionBox10.setForeground(accentColor);
		permissionBox10.setFont(boldFont);
		permissionBox10.setBackground(Color.WHITE);
		permissionBox10.setText(getText(93160012));
		permissionBox11.setForeground(accentColor);
		permissionBox11.setFont(boldFont);
		permissionBox11.setBackground(Color.WHITE);
		permissionBox11.setText(getText(93160013));
		permissionBox12.setForeground(accentColor);
		permissionBox12.setFont(boldFont);
		permissionBox12.setBackground(Color.WHITE);
		permissionBox12.setText(getText(93160014));
		permissionBox13.setForeground(accentColor);
		permissionBox13.setFont(boldFont);
		permissionBox13.setBackground(Color.WHITE);
		permissionBox13.setText(getText(93160015));
		permissionBox14.setForeground(accentColor);
		permissionBox14.setFont(boldFont);
		permissionBox14.setBackground(Color.WHITE);
		permissionBox14.setText(getText(93160016));
		permissionBox15.setForeground(accentColor);
		permissionBox15.setFont(boldFont);
		permissionBox15.setBackground(Color.WHITE);
		permissionBox15.setText(getText(93160017));
		permissionBox16.setForeground(accentColor);
		permissionBox16.setFont(boldFont);
		permissionBox16.setBackground(Color.WHITE);
		permissionBox16.setText(getText(93160018));
		permissionBox17.setForeground(accentColor);
		permissionBox17.setFont(boldFont);
		permissionBox17.setBackground(Color.WHITE);
		permissionBox17.setText(getText(93160019));
		permissionBox18.setForeground(accentColor);
		permissionBox18.setFont(boldFont);
		permissionBox18.setBackground(Color.WHITE);
		permissionBox18.setText(getText(93160020));
		permissionBox19.setForeground(accentColor);
		permissionBox19.setFont(boldFont);
		permissionBox19.setBackground(Color.WHITE);
		permissionBox19.setText(getText(93160021));
		permissionBox20.setForeground(accentColor);
		permissionBox20.setFont(boldFont);
		permissionBox20.setBackground(Color.WHITE);
		permissionBox20.setText(getText(93160022));
		permissionBox21.setForeground(accentColor);
		permissionBox21.setFont(boldFont);
		permissionBox21.setBackground(Color.WHITE);
		permissionBox21.setText(getText(93160023));
		pinField.setFont(plainFont);
		pinField.setEchoChar('*');
		pinField.setBounds(432, 367, 72, 24);
		// PIN field and label start hidden; updateStatus shows them when the PIN has to be typed.
		pinField.setVisible(false);
		pinLabel.setText("PIN:");
		pinLabel.setFont(plainFont);
		pinLabel.setBounds(384, 367, 36, 24);
		pinLabel.setVisible(false);
		pinLabel.setLabelFor(pinField);
		pinLabel.addLabel(statusLabel);
		statusLabel.setFont(plainFont);
		statusLabel.setBounds(new Rectangle(15, 360, 360, 64));
		add(pinField);
		add(pinLabel);
		add(statusLabel);
		cancelButton.setLocation(15, 403);
		// this.boldFont refers to the inherited field, not to the local boldFont declared above in
		// this method.
		cancelButton.setFont(this.boldFont);
		cancelButton.setCursor(cursor);
		helpButton.setCursor(cursor);
		helpButton.setFont(this.boldFont);
		helpButton.setLocation(120, 403);
		loginButton.setCursor(cursor);
		loginButton.setFont(this.boldFont);
		loginButton.setLocation(408, 403);
		cancelButton.setMnemonic('A');
		helpButton.setMnemonic('H');
		loginButton.setMnemonic('L');
		
		add(cancelButton);
		add(helpButton);
		add(loginButton);
		loginButton.setToolTipText(session.getText(93160024));
		cancelButton.setToolTipText(session.getText(91000000));
		helpButton.setToolTipText(session.getText(91000010));
		
		LoginButtonListener listener = new LoginButtonListener();
		loginButton.addActionListener(listener);
		pinField.addActionListener(listener);
		helpButton.addActionListener(listener);
		cancelButton.addActionListener(listener);
	}

	/**
	 * Order matters: loadPermissions sets permissionHolder, which savePermissions needs later, and
	 * updateStatus sets pinNotRequired before the user can start a login.
	 */
	@Override
	public void onOpen() {
		loadPermissions();
		updateStatus();
		setMessage("");
	}

	/**
	 * The cast requires this panel's context to be a SmartcardWizard, as set by
	 * SmartcardWizard.createPermissionPanel.
	 */
	public SmartcardWizard getController() {
		return (SmartcardWizard) super.getContext();
	}

	/**
	 * Load permissions from certificate request, if available.
	 */
	private final void loadPermissions() {
		SeltaToSession session = getController().getSession();
		// Without a session nothing is loaded and permissionHolder keeps its previous value.
		if (null != session) {
			AuthenticationTerminalRights rights;
			try {
				permissionHolder = session.getCvRequestInfo();
				rights = (AuthenticationTerminalRights) permissionHolder
						.getRights();
			} catch (Exception e) {
				Logger.logException(e);
				session.getDialogFactory().createDialog(
						getWindow(), getText(93160025) + e.getMessage()).setVisible(true);
				return;
			}

			// Boxes are added in the order of these checks, so rights 8 to 16, 24, 25, 36 and 37
			// are listed above rights 0 to 7. A right missing from the request gets no box, stays
			// unchecked, and so is written back as false.
			if (rights.isTerminalRight8()) {
				checkBoxPanel.add(permissionBox9);
				permissionBox9.setSelected(true);
			}
			if (rights.isTerminalRight9()) {
				checkBoxPanel.add(permissionBox10);
				permissionBox10.setSelected(true);
			}
			if (rights.isTerminalRight10()) {
				checkBoxPanel.add(permissionBox11);
				permissionBox11.setSelected(true);
			}
			if (rights.isTerminalRight11()) {
				checkBoxPanel.add(permissionBox12);
				permissionBox12.setSelected(true);
			}
			if (rights.isTerminalRight12()) {
				checkBoxPanel.add(permissionBox13);
				permissionBox13.setSelected(true);
			}
			if (rights.isTerminalRight13()) {
				checkBoxPanel.add(permissionBox14);
				permissionBox14.setSelected(true);
			}
			if (rights.isTerminalRight14()) {
				checkBoxPanel.add(permissionBox15);
				permissionBox15.setSelected(true);
			}
			if (rights.isTerminalRight15()) {
				checkBoxPanel.add(permissionBox16);
				permissionBox16.setSelected(true);
			}
			if (rights.isTerminalRight16()) {
				checkBoxPanel.add(permissionBox17);
				permissionBox17.setSelected(true);
			}
			if (rights.isTerminalRight24()) {
				checkBoxPanel.add(permissionBox18);
				permissionBox18.setSelected(true);
			}
			if (rights.isTerminalRight25()) {
				checkBoxPanel.add(permissionBox19);
				permissionBox19.setSelected(true);
			}
			if (rights.isTerminalRight36()) {
				checkBoxPanel.add(permissionBox20);
				permissionBox20.setSelected(true);
			}
			if (rights.isTerminalRight37()) {
				checkBoxPanel.add(permissionBox21);
				permissionBox21.setSelected(true);
			}
			if (rights.isTerminalRight0()) {
				checkBoxPanel.add(permissionBox1);
				permissionBox1.setSelected(true);
			}
			if (rights.isTerminalRight1()) {
				checkBoxPanel.add(permissionBox2);
				permissionBox2.setSelected(true);
			}
			if (rights.isTerminalRight2()) {
				checkBoxPanel.add(permissionBox3);
				permissionBox3.setSelected(true);
			}
			if (rights.isTerminalRight3()) {
				checkBoxPanel.add(permissionBox4);
				permissionBox4.setSelected(true);
			}
	
			if (rights.isTerminalRight4()) {
				checkBoxPanel.add(permissionBox5);
				permissionBox5.setSelected(true);
			}

			if (rights.isTerminalRight5()) {
				checkBoxPanel.add(permissionBox6);
				permissionBox6.setSelected(true);
			}
			if (rights.isTerminalRight6()) {
				checkBoxPanel.add(permissionBox7);
				permissionBox7.setSelected(true);
			}
			if (rights.isTerminalRight7()) {
				checkBoxPanel.add(permissionBox8);
				permissionBox8.setSelected(true);
			}
		}
	}

	/**
	 * Also toggles the PIN field and label, so that no input can be given while a login is in
	 * progress.
	 */
	private final void setButtonsVisible(boolean flag) {
		loginButton.setVisible(flag);
		cancelButton.setVisible(flag);
		helpButton.setVisible(flag);
		pinField.setVisible(flag);
		pinLabel.setVisible(flag);
	}

	/**
	 * Reads retries left, maximum retries and card name from the card. If this throws, the error
	 * is only logged: ctr and max stay 0, name stays null and pinNotRequired stays false.
	 */
	private final void updateStatus() {
		SeltaToSession session = getContext().getSession();
		pinNotRequired = false;
		int ctr = 0;
		int max = 0;
		String name = null;
		boolean pinAllowed = session.getConfig().isPinPadEnabled();
		try {
			SmartCard card = session.getSmartCard();
			CardInfo cardInfo = (CardInfo) card;
			ctr = cardInfo.getRetriesLeft();
			max = cardInfo.getMaxRetries();
			name = cardInfo.getCardName();
			// The PIN is left to the reader only when the config allows the pin pad and the card
			// also reports a secure keypad.
			pinNotRequired = (pinAllowed && ((CardOperations) card).supportsSecureKeypad());
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		pinLabel.setVisible(!pinNotRequired);
		pinField.setVisible(!pinNotRequired);
		// Focus is requested through invokeLater so that it runs after the visibility changes
		// above have been processed on the event thread.
		if (!pinNotRequired) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					pinField.requestFocus();
				}
			});
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loginButton.requestFocus();
				}
			});
		}

		String retries = "";
		// For example, 2 of 3 tries left gives the two-argument message with "2" and "3". A full
		// counter such as 3 of 3, or 0 of 0 after a read failure, formats only the count.
		if (ctr != max) {
			String[] args = { Integer.toString(ctr), Integer.toString(max) };
			retries = Messages.format(90000301, args) + ", ";
		}
		else {
			retries = session.getFormattedText(90000302, Integer
					.toString(ctr))
					+ ", ";
		}

		String msg = "";
		// The card name and retries appear only when the PIN has to be typed; otherwise the
		// message is just the closing text.
		if (!pinNotRequired) {
			msg = session.getFormattedText(90000304, name) + retries;
		}
		
		msg += session.getText(93130038);
		// Capitalises the first character of whichever message was built; charAt(0) requires the
		// message to be non-empty.
		msg = Character.toUpperCase(msg.charAt(0)) + msg.substring(1);
		statusLabel.setText(msg);
		setMessage("");
	}

	/**
	 * Returns false and keeps the panel open when a required PIN is empty or terminal
	 * authentication throws. Returns true only after runTerminalAuth has succeeded.
	 */
	private final boolean savePermissions(boolean requestPin) {
		SeltaToSession session = getContext().getSession();
		String pin = null;
		if (!pinNotRequired) {
			// Spaces around the PIN are trimmed, so a PIN made only of blanks counts as empty.
			pin = pinField.getText().trim();
			if (0 == pin.length()) {
				session.getDialogFactory().createDialog(getWindow(),
						session.getText(93160026)).setVisible(true);
				pinField.requestFocus();
				return false;
			}
		}

		// Modifies the rights object held by permissionHolder, so loadPermissions must have set it
		// successfully.
		AuthenticationTerminalRights rights = (AuthenticationTerminalRights) permissionHolder
				.getRights();

		// Replace the requested rights with the boxes that are still checked.
		rights.clear();
		// Mirrors the mapping in loadPermissions; unchecked boxes and boxes never added clear
		// their right.
		rights.setTerminalRight8(permissionBox9.isSelected());
		rights.setTerminalRight9(permissionBox10.isSelected());
		rights.setTerminalRight10(permissionBox11.isSelected());
		rights.setTerminalRight11(permissionBox12.isSelected());
		rights.setTerminalRight12(permissionBox13.isSelected());
		rights.setTerminalRight13(permissionBox14.isSelected());
		rights.setTerminalRight14(permissionBox15.isSelected());
		rights.setTerminalRight15(permissionBox16.isSelected());
		rights.setTerminalRight16(permissionBox17.isSelected());
		rights.setTerminalRight24(permissionBox18.isSelected());
		rights.setTerminalRight25(permissionBox19.isSelected());
		rights.setTerminalRight36(permissionBox20.isSelected());
		rights.setTerminalRight37(permissionBox21.isSelected());
		rights.setTerminalRight0(permissionBox1.isSelected());
		rights.setTerminalRight1(permissionBox2.isSelected());
		rights.setTerminalRight2(permissionBox3.isSelected());
		rights.setTerminalRight3(permissionBox4.isSelected());
		rights.setTerminalRight4(permissionBox5.isSelected());
		rights.setTerminalRight5(permissionBox6.isSelected());
		rights.setTerminalRight6(permissionBox7.isSelected());
		rights.setTerminalRight7(permissionBox8.isSelected());
		
		try {
			session.runTerminalAuth(permissionHolder, pin);
		} catch (Exception e) {
			Logger.logException(e);
			// A wrong PIN fails here: the status shows the tries left.
			updateStatus();
			return false;
		}

		// Clears the PIN from the field once it has been accepted.
		pinField.setText("");
		return true;
	}

	/**
	 * Hides the controls before the synchronous savePermissions so that a second login cannot
	 * start. If it fails they reappear at once; otherwise a progress indicator takes the login
	 * button's bounds and LoginThread restores the controls when it ends.
	 */
	final void startLogin(boolean requestPin) {
		setButtonsVisible(false);
		if (savePermissions(requestPin)) {
			statusLabel.setText(getText(93160027));
			indicator = new ProgressIndicator();
			indicator.setIndeterminate(true);
			indicator.setBounds(loginButton.getBounds());
			add(indicator);
			new LoginThread().start();
		}
		else {
			setButtonsVisible(true);
		}
	}

	final void submitPin() {
		startLogin(true);
	}

	final void showHelp() {
		getContext().showHelp();
	}

	/**
	 * Delegates to the context's close, which in SmartcardWizard cancels the session, restarts
	 * card monitoring and clears the panels.
	 */
	final void cancel() {
		getContext().close();
	}
}
