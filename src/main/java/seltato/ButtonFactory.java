package seltato;

import java.awt.Font;

import javax.swing.ImageIcon;

/**
 * Makes the wizard's buttons and sidebar items from the pictures of the program archive, and
 * gives the fonts of the configuration.
 */
public class ButtonFactory {

    /**
     * Height of a button in pixels.
     */
    private static final int BUTTON_HEIGHT = 24;

    private final JarArchive archive;

    private final AuthConfig config;

    /**
     * @param archive the program archive holding the pictures
     * @param config the configuration holding the colours and font
     */
    public ButtonFactory(JarArchive archive, AuthConfig config) {
        this.archive = archive;
        this.config = config;
    }

    /**
     * @param font the font to use when none is configured
     * @return the configured font ("fontName") in the style and size of the given one
     */
    public Font font(Font font) {
        String name = config.getFontName();
        return null == name ? font : new Font(name, font.getStyle(), font.getSize());
    }

    private ImageIcon icon(String name) {
        byte[] data = null == name ? null : archive.readEntry(name);
        return null == data ? null : new ImageIcon(data);
    }

    /**
     * @param offImage the archive entry of the picture at rest, or null
     * @param onImage the archive entry of the picture under the mouse, or null
     * @param text the caption
     * @param width the width in pixels
     * @return the button
     */
    public ImageButton createButton(String offImage, String onImage, String text, int width) {
        ImageButton button = new ImageButton(icon(offImage), icon(onImage), text);
        button.setSize(width, BUTTON_HEIGHT);
        return button;
    }

    /**
     * @return a button with only a caption
     */
    public ImageButton createButton(String text, int width) {
        return createButton(null, null, text, width);
    }

    /**
     * Makes a sidebar item: a picture with a text on top in the sidebar's colours.
     *
     * @param image the archive entry of the picture, or null
     * @param rolloverImage the picture under the mouse, or null
     * @param highlightImage the picture while highlighted, or null
     * @param style the font style of the text (Font.PLAIN, BOLD, ITALIC or BOLD | ITALIC)
     * @param text the text
     * @param width the width in pixels
     * @param height the height in pixels
     * @return the item
     */
    public ImagePanel createButton(String image, String rolloverImage, String highlightImage,
            int style, String text, int width, int height) {
        ImagePanel panel = new ImagePanel();
        panel.setArchive(archive);
        panel.setImage(image);
        panel.setRolloverImage(rolloverImage);
        panel.setHighlightImage(highlightImage);
        panel.setText(text);
        panel.setFont(font(new Font("Dialog", style, 12)));
        panel.setForeground(config.getForegroundColor());
        panel.setSize(width, height);
        return panel;
    }
}
