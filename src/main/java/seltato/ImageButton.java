package seltato;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button with a caption and two pictures: the "off" picture at rest and the "on" picture
 * while the mouse is over it. In state 2 (the button for the next step) it shows the "on"
 * picture at rest too.
 */
public class ImageButton extends JButton {

    private Icon offIcon, onIcon;

    public ImageButton() {
    }

    /**
     * @param offIcon the picture at rest, or null
     * @param onIcon the picture under the mouse, or null
     * @param text the caption
     */
    public ImageButton(Icon offIcon, Icon onIcon, String text) {
        super(text, offIcon);
        this.offIcon = offIcon;
        this.onIcon = onIcon;
        setRolloverIcon(onIcon);
        setMargin(new Insets(2, 2, 2, 2));
    }

    /**
     * @param state 2 for the button of the next step, 0 for the others
     */
    public void setState(int state) {
        setIcon(2 == state && null != onIcon ? onIcon : offIcon);
    }
}
