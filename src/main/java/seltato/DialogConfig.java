package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

/**
 * The colours and font of the authenticator's dialogs.
 */
public class DialogConfig {

    private final Color background, foreground;

    private final Font font;

    /**
     * @param background the background colour, or null to keep the default
     * @param foreground the text colour, or null to keep the default
     * @param font the font, or null to keep the default
     */
    public DialogConfig(Color background, Color foreground, Font font) {
        this.background = background;
        this.foreground = foreground;
        this.font = font;
    }

    /**
     * Gives a component and everything in it the colours and font.
     *
     * @param component the component, e.g. a dialog's content pane
     */
    public void apply(Component component) {
        if (null != background) {
            component.setBackground(background);
        }
        if (null != foreground) {
            component.setForeground(foreground);
        }
        if (null != font) {
            component.setFont(font);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                apply(child);
            }
        }
    }
}
