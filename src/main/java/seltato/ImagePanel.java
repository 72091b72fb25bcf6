package seltato;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Shows a picture of the program archive and, on top of it, an optional text that wraps at the
 * panel's width. A missing picture is not drawn. While the mouse is over the panel its rollover
 * picture is shown, while it is highlighted its highlight picture and colour.
 */
public class ImagePanel extends JPanel {

    private static final Color HIGHLIGHT_COLOR = new Color(156, 207, 255);

    private JarArchive archive;

    private Image image, rolloverImage, highlightImage;

    private String text;

    private boolean highlighted = false;

    private boolean rollover = false;

    public ImagePanel() {
        setLayout(null);
        setOpaque(false);
    }

    public void setArchive(JarArchive archive) {
        this.archive = archive;
    }

    /**
     * @param name the archive entry of the picture, e.g. "gfx/nOb.gif"
     */
    public void setImage(String name) {
        image = load(name);
        repaint();
    }

    void setRolloverImage(String name) {
        rolloverImage = load(name);
        if (null != rolloverImage) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    rollover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    rollover = false;
                    repaint();
                }
            });
        }
    }

    void setHighlightImage(String name) {
        highlightImage = load(name);
    }

    void setText(String text) {
        this.text = text;
        repaint();
    }

    private Image load(String name) {
        byte[] data = null == archive || null == name ? null : archive.readEntry(name);
        return null == data ? null : new ImageIcon(data).getImage();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (highlighted) {
            g.setColor(HIGHLIGHT_COLOR);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            super.paintComponent(g);
        }
        Image shown = image;
        if (highlighted && null != highlightImage) {
            shown = highlightImage;
        } else if (rollover && null != rolloverImage) {
            shown = rolloverImage;
        }
        if (null != shown) {
            g.drawImage(shown, 0, 0, this);
        }
        if (null != text) {
            drawText(g);
        }
    }

    /**
     * Draws the text from the top left, breaking lines between words where the width ends.
     */
    private void drawText(Graphics g) {
        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics metrics = g.getFontMetrics();
        int inset = 4;
        int y = inset + metrics.getAscent();
        String line = "";
        for (String word : text.trim().split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && metrics.stringWidth(longer) > getWidth() - 2 * inset) {
                g.drawString(line, inset, y);
                y += metrics.getHeight();
                line = word;
            } else {
                line = longer;
            }
        }
        g.drawString(line, inset, y);
    }
}
