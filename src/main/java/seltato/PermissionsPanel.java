/*
 * Lays out a fixed-position dialog page, fills its labels from the terminal data held by the
 * session each time it opens, and turns clicks on its three buttons into a panel switch, a help
 * request or closing the context. layoutComponents must run before onOpen, because it creates the
 * buttons that fillLabels and the focus request use and attaches the shared ButtonListener. Label
 * fields are created once when the panel is built, and fillLabels only replaces their text. Each
 * open reloads the certificates and reparses the terminal data, so the labels always show the
 * latest session values.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Wizard panel showing the terminal's permission certificate description
 * and the validity period of its certificate.
 */
public class PermissionsPanel extends DialogPanel {

	/**
	 * This instance is replaced in layoutComponents; ButtonListener compares the event source with
	 * the field at click time, so it matches the factory-made button, which is the one that gets
	 * the listener.
	 */
	private ImageButton detailsButton = new ImageButton();
	private ImageButton cancelButton; 
	private ImageButton helpButton; 

	private JPanel certificatePanel = new JPanel();
	private JPanel restrictionsPanel = new JPanel();
	private StyledLabel ageLabel = new StyledLabel();
	private StyledLabel countryLabel = new StyledLabel();
	private StyledLabel nameLabel = new StyledLabel();
	private StyledLabel organizationLabel = new StyledLabel();
	private StyledLabel descriptionLabel = new StyledLabel();
	private StyledLabel footerLabel = new StyledLabel();

	@Override
    public void layoutComponents() {
		
		super.layoutComponents();
		
		Cursor crs = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		detailsButton = super.buttonFactory.createButton(null, null, getText(93150001), 71);
		cancelButton = super.buttonFactory.createButton("gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif", getText(91000000), 71);
		helpButton = super.buttonFactory.createButton("gfx/b_hilfe_off.gif", "gfx/b_hilfe_on.gif", getText(91000010), 71);

		// With no layout manager, every child is placed by absolute pixel bounds within the 550 by
		// 457 area, so moving or resizing one element means adjusting the coordinates of its
		// neighbours by hand.
		this.setLayout(null); 
        this.setSize(new Dimension(550, 457));

		Font itemFont = new Font("Dialog", Font.PLAIN, 12); 
		Font itemFontBold = new Font("Dialog", Font.BOLD, 12); 
		Font smallFont = new Font("Dialog", Font.PLAIN, 11); 
		
		certificatePanel.setBounds(0, 30, 530, 260); 
		certificatePanel.setLayout(null);
		certificatePanel.setBackground(Color.WHITE);
		
		TitledBorder tb = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1), getText(93150002)); 
		tb.setTitleFont(itemFontBold); 
		tb.setTitleColor(this.accentColor); 
		certificatePanel.setBorder(tb); 
		this.add(certificatePanel);

		nameLabel.setBounds(10, 20, 500, 18);
		nameLabel.setForeground(this.accentColor); 
		nameLabel.setFont(itemFontBold);
		certificatePanel.add(nameLabel); 

		organizationLabel.setBounds(10, 40, 500, 18);
		organizationLabel.setForeground(this.accentColor); 
		organizationLabel.setFont(smallFont);
		certificatePanel.add(organizationLabel); 

		// The label starts at y 58 and is 2000 pixels tall, but the visible part is bounded by
		// certificatePanel, which is only 260 pixels high.
		descriptionLabel.setBounds(10, 58, 500, 2000);
		descriptionLabel.setForeground(this.accentColor); 
		descriptionLabel.setFont(smallFont);
		certificatePanel.add(descriptionLabel); 

		// Starts at y 300, ten pixels below certificatePanel, which ends at 30 + 260 = 290; the
		// footer at 372 likewise sits below this panel's end at 360.
		restrictionsPanel.setBounds(0, 300, 530, 60);
		restrictionsPanel.setLayout(null);
		restrictionsPanel.setBackground(Color.WHITE);
		
		tb = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1), getText(93150003)); 
		tb.setTitleFont(itemFontBold); 
		tb.setTitleColor(this.accentColor); 
		restrictionsPanel.setBorder(tb); 
		this.add(restrictionsPanel);

		ageLabel.setBounds(10, 18, 500, 18);
		ageLabel.setForeground(this.accentColor); 
		ageLabel.setFont(itemFont);
		restrictionsPanel.add(ageLabel); 

		countryLabel.setBounds(10, 36, 500, 18);
		countryLabel.setForeground(this.accentColor); 
		countryLabel.setFont(itemFont);
		restrictionsPanel.add(countryLabel); 

		footerLabel.setBounds(0, 372, 530, 18);
		footerLabel.setForeground(this.accentColor); 
		footerLabel.setFont(itemFont);
		this.add(footerLabel); 
		
		SeltaToSession session = getContext().getSession();

		cancelButton.setLocation(15, 403);
		cancelButton.setFont(boldFont); 
		cancelButton.setCursor(crs); 
		helpButton.setCursor(crs);
		helpButton.setFont(boldFont); 
		helpButton.setLocation(120, 403);
		detailsButton.setCursor(crs);
		detailsButton.setFont(boldFont); 
		detailsButton.setLocation(408, 403);
		
		cancelButton.setMnemonic('A'); 
		helpButton.setMnemonic('H'); 
		detailsButton.setMnemonic('W'); 
		
		this.add(cancelButton); 
		this.add(helpButton);
		this.add(detailsButton); 

		detailsButton.setToolTipText(session.getText(93150009)); 
		cancelButton.setToolTipText(session.getText(91000000)); 
		helpButton.setToolTipText(session.getText(91000010)); 

		// One listener serves all three buttons and dispatches on the identity of the event
		// source.
		ButtonListener bl = new ButtonListener();
		detailsButton.addActionListener(bl); 
		helpButton.addActionListener(bl); 
		cancelButton.addActionListener(bl);
	} 

	class ButtonListener implements ActionListener {
		@Override
        public void actionPerformed(ActionEvent ae) {
			Object o = ae.getSource(); 
			if (o == detailsButton) {
				openPermissionsDialog(); 
			} else if(o == helpButton) {
				onHelp();
			} else if(o == cancelButton) {
				onCancel();
			} 
		} 
	} 

	/**
	 * Fills the labels via {@linkplain #fillLabels()}, clears the message
	 * and moves the focus to the details button on the event thread.
	 */
	@Override
    public void onOpen() {
		fillLabels();

		setMessage("");  // clear the message label, if opening after failure

		// The focus request is queued on the event thread, so it runs after onOpen has returned.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				detailsButton.requestFocus();
			}
		});
	}

	/**
	 * Casts the context, so it throws ClassCastException if the panel is hosted by another context
	 * type.
	 */
	public SmartcardWizard getController () {
		return (SmartcardWizard)super.getContext();
	}

	/**
	 * Uses two independent try blocks: if loading the certificates fails, the dates stay null but
	 * the terminal data is still parsed. Each failure is logged and reported in a dialog with the
	 * exception message appended. With no session, every label shows the missing text.
	 */
	private final void fillLabels() {
		String age = null;
		String country = null;
		String name = null;
		String organization = null;
		String description = null;
		CertificateDate dateFrom = null;
		CertificateDate dateTo = null;
		
		SeltaToSession session = getController().getSession();
		if (null != session) {
			// Load the terminal certificates
			try {
				// Must run before getCvCertificate, which reads what this call loaded.
				session.loadCvCertificates();
				// Get the info
				CvCertificate certificate = session.getCvCertificate();
				dateFrom = certificate.getEffectiveDate(); 
				dateTo = certificate.getExpirationDate(); 
			} catch (Exception e) {
				Logger.logException(e);
				session.getDialogFactory().createDialog(getWindow(), getText(93150004) + e.getMessage()).setVisible(true);
			}
			
			// Parse the fields
			try {
				byte[] content = session.getTerminalData();
				// Expects a sequence whose first element is the PERMISSION_DESCRIPTION OID,
				// followed by tagged items; for example {OID, [3] X, [5] Y} sets name to X and
				// description to Y, and the other labels show the missing text.
				Asn1Sequence asnSeq = (Asn1Sequence)Asn1Reader.read (content);
				Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier)asnSeq.get(0);
				if (!oid.isEqual (Asn1ObjectIdentifier.PERMISSION_DESCRIPTION)) {
					throw new ParseException("Permission certificate description has wrong OID: " + oid, 0);
				}
				// Starts at 1 to skip the OID. A repeated tag keeps the later value, and unknown
				// tags are only logged. A non-tagged element throws ClassCastException, which the
				// catch below handles; fields read before it keep their values.
				for (int j=1; j<asnSeq.size(); j++) {
					Asn1Tagged asnTagged = (Asn1Tagged)asnSeq.get(j);
					int tagnumber = asnTagged.getTag();
					String value = asnTagged.getObject().toString();
					switch (tagnumber) {
						case 1: age = value; break;
						case 2: country = value; break;
						case 3: name = value; break;
						case 4: organization = value; break;
						case 5: description = value; break;
						default: Logger.warning("Unknown tag " + tagnumber + " in permission cert description. Value = " + value); 
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
				session.getDialogFactory().createDialog(getWindow(), getText(93150005) + e.getMessage()).setVisible(true);
			}
			// Runs even when parsing failed, so the session may receive a null name.
			session.setUserName(name);
		} 
		
		if (null != description) {
			// Util.replace is called with a double CRLF as the target and a single CRLF as the
			// replacement, only when a description was parsed.
			description = Util.replace(description, "\r\n\r\n", "\r\n");
		}
		String missingText = getText(93150006);
		ageLabel.setText(null == age ? missingText : age); 
		countryLabel.setText(null == country ? missingText : country); 
		nameLabel.setText(null == name ? missingText : name); 
		organizationLabel.setText(null == organization ? missingText : organization); 
		descriptionLabel.setText(null == description ? missingText : description); 
		// Each date falls back to the missing text on its own, so a failed certificate load still
		// leaves a readable sentence.
		footerLabel.setText(getText(93150007) +
				(null == dateFrom ? missingText : dateFrom.toString()) +
				getText(93150008) +
				(null == dateTo ? missingText : dateTo.toString()) +
				"."
		);
	}
	
	final void openPermissionsDialog () {
		// Switches to the panel by its name; no data is passed along, so the target panel must
		// read what it needs from the session.
		showPanel ("DlgEpaPermissions");
	} 

	final void onHelp() {
		getContext().showHelp();
	}
	
	final void onCancel() {
		getContext().close();
	}
	
}
