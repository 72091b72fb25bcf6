/*
 * Shows a read-only text view with a title, where the caller supplies an original text and may
 * also supply a detail text that the user can switch to with a details button. setOriginalText
 * displays the original text, and setDetailText stores the detail text, showing the details button
 * only when that text is non-null. The shared DetailsButtonListener sends the details button to
 * showDetails. It sends the back button to goBack, which through retry reopens the panel id held
 * in pendingDetails, if one was set.
 */
package seltato;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DetailsPanel extends DialogPanel {

    /**
     * Kept so that setDetailText(null) can put this text back into the text area.
     */
    private String originalText;

    private String detailText;

    /**
     * Panel id that retry passes to showPanel; while it is null, the back button and retry do
     * nothing.
     */
    private String pendingDetails = null;

    private JScrollPane scrollPane = new JScrollPane();

    private JTextArea textArea = new JTextArea();

    private StyledLabel titleLabel = new StyledLabel();

    private ImageButton detailsButton = new ImageButton();

    class DetailsButtonListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Compares by identity against the button fields, so these must hold the instances
            // created in buildLayout, which is also where this listener is attached.
            if (source == detailsButton)
                showDetails();
            else if (source == backButton)
                goBack();
        }
    }

    private DetailsButtonListener buttonListener = new DetailsButtonListener();

    private ImageButton backButton = new ImageButton();

    /**
     * Create components, set layout and add them to the panel.
     */
    @Override
    public void layoutComponents() {
        super.layoutComponents();
        buildLayout();

    }

    /**
     * Uses absolute positioning (null layout), so each setBounds call below fixes where a
     * component sits in the 584x450 panel.
     */
    private final void buildLayout() {
        setLayout(null);
        setSize(584, 450);
        SeltaToSession session = getContext().getSession();

        Font font = new Font("Dialog", Font.BOLD, 12);
        titleLabel.setFont(font);
        titleLabel.setBounds(15, 65, 535, 24);
        add(titleLabel);
        titleLabel.setLabelFor(backButton);
        scrollPane.setBounds(15, 90, 500, 310);
        add(scrollPane);
        scrollPane.getViewport().add(textArea, null);
        textArea.setEditable(false);
        
        // Replaces the field's initial button with one from the session's button factory; the new
        // button stays hidden until setDetailText receives non-null text.
        detailsButton = session.getButtonFactory().createButton(
                "gfx/b_details_off.gif", "gfx/b_details_on.gif",
                getText(91000008), 71);
        detailsButton.setLabel(session.getText(93140001));
        detailsButton.setBounds(240, 405, 96, 24);
        detailsButton.setVisible(false);
        detailsButton.setMnemonic('D');
        add(detailsButton);

        backButton = session.getButtonFactory().createButton(
                "gfx/b_zurueck_off.gif", "gfx/b_zurueck_on.gif",
                getText(91000037), 71);
        backButton.setToolTipText(session.getText(91000037));
        backButton.setBounds(345, 402, 96, 24);        
        add(backButton);
        backButton.setState(2);
        backButton.setMnemonic('Z');
        
        // Listeners are attached only after both buttons have been replaced, so they go to the
        // instances that are actually on the panel.
        detailsButton.addActionListener(buttonListener);
        backButton.addActionListener(buttonListener);
    }

    final void showDetails() {
        detailsButton.setVisible(false);
        textArea.setText(detailText);
        // Moving the caret to 0 makes the scroll pane show the top of the new text rather than
        // where the previous caret was.
        textArea.setCaretPosition(0);
        backButton.requestFocus();
    }
    
    protected void goBack() {
        retry();
    }

    public void retry() {
        if (null != pendingDetails)
            showPanel(pendingDetails);
    }

    public void setPendingDetails(String details) {
        pendingDetails = details;
    }

    @Override
    public void setDialogTitle(String t) {
        super.setDialogTitle(t);
        titleLabel.setText(t);
    }

    public void setOriginalText(String text) {
        originalText = text;
        textArea.setText(text);
        textArea.setCaretPosition(0);
        backButton.requestFocus();
    }

    public void setDetailText(String text) {
        detailText = text;
        detailsButton.setVisible(null != detailText);
        // With no detail text the area falls back to the original text, so a detail text shown
        // earlier does not stay visible.
        if (detailText == null) {
            textArea.setText(originalText);
            textArea.setCaretPosition(0);
        }            
    }
}
