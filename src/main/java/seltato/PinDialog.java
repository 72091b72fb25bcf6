package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * A modal dialog that asks for a PIN, or, when the PIN is typed on the card reader's keypad,
 * shows that it waits for it. show() returns when the PIN is given, the user cancels or the
 * dialog is disposed from another thread.
 */
public class PinDialog extends JDialog implements PinCode {

    private final JPasswordField pinField = new JPasswordField(12);

    private byte[] pin;

    /**
     * @param owner the window the dialog belongs to, or null
     * @param parentReplaced whether the owner stands in for a window that is gone
     * @param pinConfig the settings of the dialog, or null
     * @param counter the number of tries the card allows
     * @param pinFails the number of tries that failed
     * @param keyName the name of the PIN, the title of the dialog
     * @param startWithSecureKey whether the PIN is typed on the card reader's keypad
     * @param guiTwoBytesPerChar whether each character of the PIN is coded in two bytes
     * @param config the colours and font, or null
     */
    public PinDialog(Frame owner, boolean parentReplaced, PinConfig pinConfig, int counter, int pinFails,
            String keyName, boolean startWithSecureKey, boolean guiTwoBytesPerChar, DialogConfig config) {
        super(owner, keyName, true);
        build(keyName, startWithSecureKey, guiTwoBytesPerChar, config);
    }

    public PinDialog(JDialog owner, boolean parentReplaced, PinConfig pinConfig, int counter, int pinFails,
            String keyName, boolean startWithSecureKey, boolean guiTwoBytesPerChar, DialogConfig config) {
        super(owner, keyName, true);
        build(keyName, startWithSecureKey, guiTwoBytesPerChar, config);
    }

    private void build(String keyName, boolean secureKey, final boolean twoBytesPerChar, DialogConfig config) {
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        content.add(new JLabel(keyName + ":"), BorderLayout.WEST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (!secureKey) {
            content.add(pinField, BorderLayout.CENTER);
            JButton okButton = new JButton(Messages.get(91000032));
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pin = new String(pinField.getPassword()).getBytes(
                            twoBytesPerChar ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                    dispose();
                }
            });
            buttons.add(okButton);
            getRootPane().setDefaultButton(okButton);
        }
        JButton cancelButton = new JButton(Messages.get(91000000));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        if (null != config) {
            config.apply(content);
        }
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * @return the PIN typed, null if none was (cancelled, or typed on the reader)
     */
    public byte[] getPin() {
        return pin;
    }
}
