/*
 * Modal dialog that lets the user pick one entry of a SelectionList. Both constructors differ only
 * in the owner type and then build the same content. OK copies the list widget's selection back
 * into the SelectionList. Closing the window any other way leaves the SelectionList unchanged.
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
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A modal dialog in which the user picks one of a list of choices. OK stores the pick in the
 * list; closing the dialog keeps the earlier choice.
 */
public class SelectionDialog extends JDialog {

    public SelectionDialog(Frame owner, SelectionList list, String title, DialogConfig config) {
        super(owner, title, true);
        build(list, config);
    }

    public SelectionDialog(JDialog owner, SelectionList list, String title, DialogConfig config) {
        super(owner, title, true);
        build(list, config);
    }

    private void build(final SelectionList list, DialogConfig config) {
        final JList choices = new JList(list.getChoices());
        choices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // An index of -1 selects nothing, so the user starts with no highlighted entry.
        choices.setSelectedIndex(list.getSelectedIndex());
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        content.add(new JScrollPane(choices), BorderLayout.CENTER);

        JButton okButton = new JButton(Messages.get(91000032));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // If no entry is highlighted, -1 is stored, meaning none is chosen.
                list.setSelectedIndex(choices.getSelectedIndex());
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        // Pressing Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(okButton);
        if (null != config) {
            // Runs after all components are added, so the config reaches the whole content.
            config.apply(content);
        }
        pack();
        // Placed after pack so the final size is known when centring on the owner.
        setLocationRelativeTo(getOwner());
    }
}
