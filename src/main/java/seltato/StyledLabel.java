package seltato;

import javax.accessibility.AccessibleRelation;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label whose text starts at the top and wraps at the label's width; line breaks in the text
 * are kept.
 */
public class StyledLabel extends JLabel {

    public StyledLabel() {
        setVerticalAlignment(SwingConstants.TOP);
    }

    @Override
    public void setText(String text) {
        if (null != text && !text.isEmpty()) {
            text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>") + "</html>";
        }
        super.setText(text);
    }

    /**
     * Links a label that is read after this one, e.g. by a screen reader.
     *
     * @param label the following label
     */
    public void addLabel(StyledLabel label) {
        getAccessibleContext().getAccessibleRelationSet().add(
                new AccessibleRelation(AccessibleRelation.FLOWS_TO, label));
    }
}
