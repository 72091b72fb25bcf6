/*
 * Builds a modal message dialog with the message at the top, a hidden scrollable detail area in
 * the middle and the buttons at the bottom. When a detail text is given, a button reveals the
 * detail area and repacks the dialog, while OK disposes it. Both owner kinds share one build step.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A modal dialog with a message, an OK button and, if there is one, a detail text behind a
 * button.
 */
public class MessageDialog extends JDialog {

    /**
     * Shows the message alone, with no detail button and default colours.
     */
    public MessageDialog(Frame owner, String title, String text) {
        this(owner, title, text, null, null);
    }

    /**
     * @param owner the window the dialog belongs to, or null
     * @param title the title
     * @param text the message
     * @param detail the detail text, or null
     * @param config the colours and font, or null
     */
    public MessageDialog(Frame owner, String title, String text, String detail, DialogConfig config) {
        super(owner, title, true);
        build(text, detail, config);
    }

    public MessageDialog(JDialog owner, String title, String text, String detail, DialogConfig config) {
        super(owner, title, true);
        build(text, detail, config);
    }

    private void build(String text, String detail, DialogConfig config) {
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        content.add(textArea(text), BorderLayout.NORTH);
        // The detail area is built even without a detail text, but it stays hidden unless the
        // detail button shows it.
        final JScrollPane detailPane = new JScrollPane(textArea(detail));
        detailPane.setVisible(false);
        content.add(detailPane, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (null != detail) {
            final JButton detailButton = new JButton(Messages.get(93140001));
            detailButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    detailButton.setVisible(false);
                    detailPane.setVisible(true);
                    // Repacking grows the dialog to fit the detail area, which was hidden during
                    // the first pack.
                    pack();
                }
            });
            buttons.add(detailButton);
        }
        JButton okButton = new JButton(Messages.get(91000032));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(okButton);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        // Makes Enter close the dialog through the OK button.
        getRootPane().setDefaultButton(okButton);
        // Runs after every part has been added, so the settings reach the whole content panel.
        if (null != config) {
            config.apply(content);
        }
        pack();
        setLocationRelativeTo(getOwner());
    }

    private static JTextArea textArea(String text) {
        // Zero rows and 40 columns keep the width near 40 characters and let the height follow the
        // wrapped text.
        JTextArea area = new JTextArea(text, 0, 40);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        // Not opaque, so the text shows on the dialog's own background like a label.
        area.setOpaque(false);
        return area;
    }
}
