package seltato;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A dialog that shows a message and the progress of a task made of steps; it does not block.
 */
public class ProgressDialog extends JDialog {

    /**
     * @param parent the window the dialog belongs to, or null
     * @param title the title
     * @param steps the number of steps of the task
     * @param message the message
     */
    public ProgressDialog(Window parent, String title, int steps, String message) {
        super(parent, title, ModalityType.MODELESS);
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        content.add(new JLabel(message), BorderLayout.NORTH);
        content.add(new JProgressBar(0, steps), BorderLayout.CENTER);
        setContentPane(content);
        pack();
        setLocationRelativeTo(parent);
    }
}
