package seltato;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

/**
 * Runs the pages of a wizard in a window: makes each page when it is first shown and keeps it,
 * shows its parent page (the sidebar) to the left of it and puts its title on the window. A
 * modal window blocks initialize until finish or close clears the pages.
 */
public abstract class ProcessManager {

    private final Window window;

    private final JApplet applet;

    /**
     * True for a window made for the wizard alone, which is disposed when the pages are cleared.
     */
    private final boolean ownsWindow;

    private final Map<String, BasePanel> panels = new HashMap<String, BasePanel>();

    private SeltaToSession session;

    private String currentId;

    private BasePanel current;

    private String pendingDetails;

    protected ProcessManager(JFrame parent) {
        this(parent, null, true);
    }

    protected ProcessManager(JDialog parent) {
        this(parent, null, true);
    }

    /**
     * @param window the host's window
     * @param applet the applet whose pane shows the pages, or null to show them in the window
     */
    protected ProcessManager(Window window, JApplet applet) {
        this(window, applet, false);
    }

    private ProcessManager(Window window, JApplet applet, boolean ownsWindow) {
        this.window = window;
        this.applet = applet;
        this.ownsWindow = ownsWindow;
    }

    public void initialize(SeltaToSession session) throws SeltaToException {
        this.session = session;
    }

    public SeltaToSession getSession() {
        return session;
    }

    /**
     * @param panelId the id of a page
     * @return a new page, or null for an unknown id
     */
    public abstract BasePanel createPanel(String panelId);

    /**
     * @param key the id of a page
     * @return the page, made now if it was not yet
     */
    public BasePanel findPanel(String key) {
        BasePanel panel = panels.get(key);
        if (null == panel) {
            panel = createPanel(key);
            if (null != panel) {
                panels.put(key, panel);
            }
        }
        return panel;
    }

    public void setCurrentPanel(String panelId) {
        currentId = panelId;
    }

    /**
     * Closes the page shown before and shows the current one with its parent page, then lets it
     * fill itself. A window that is not yet visible is shown; for a modal one this returns when
     * the pages are cleared.
     */
    public void showCurrentPanel() {
        if (null != current) {
            current.onClose();
        }
        current = findPanel(currentId);
        Container pane = getPane();
        pane.removeAll();
        pane.setLayout(null);
        BasePanel parent = current.getParentPanel();
        int x = 0;
        int height = current.getHeight();
        if (null != parent) {
            parent.setLocation(0, 0);
            pane.add(parent);
            x = parent.getWidth();
            height = Math.max(height, parent.getHeight());
        }
        current.setLocation(x, 0);
        pane.add(current);
        if (window instanceof Frame) {
            ((Frame) window).setTitle(current.getTitle());
        } else if (window instanceof Dialog) {
            ((Dialog) window).setTitle(current.getTitle());
        }
        pane.validate();
        pane.repaint();
        current.onOpen();
        if (null == applet && !window.isVisible()) {
            if (pane instanceof JComponent) {
                ((JComponent) pane).setPreferredSize(new Dimension(x + current.getWidth(), height));
            }
            window.pack();
            window.setLocationRelativeTo(window.getOwner());
            window.setVisible(true);
        }
    }

    /**
     * Shows another page.
     *
     * @param id the id of the page
     */
    public void showPanel(String id) {
        setCurrentPanel(id);
        showCurrentPanel();
    }

    /**
     * Shows a text on the page "Info", whose Back button returns to the current page.
     *
     * @param title the title
     * @param text the text
     * @param details the text behind the page's Details button, or null for none
     */
    public void showDialog(String title, String text, String details) {
        pendingDetails = currentId;
        DetailsPanel info = (DetailsPanel) findPanel("Info");
        info.setPendingDetails(pendingDetails);
        info.setDialogTitle(title);
        info.setOriginalText(text);
        info.setDetailText(details);
        showPanel("Info");
    }

    /**
     * @return the id of the page the page "Info" returns to, null if none
     */
    public String getPendingDetails() {
        return pendingDetails;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * @return the id of the page shown, "" if none
     */
    public String getTitle() {
        return null == currentId ? "" : currentId;
    }

    /**
     * Closes the current page and forgets all pages; a window made for the wizard is disposed,
     * which ends a modal wait.
     */
    public void clearPanels() {
        if (null != current) {
            current.onClose();
        }
        current = null;
        currentId = null;
        panels.clear();
        Container pane = getPane();
        pane.removeAll();
        pane.repaint();
        if (ownsWindow) {
            window.dispose();
        }
    }

    public void close() {
        clearPanels();
    }

    public abstract void showHelp();

    /**
     * @return the container of the pages: the applet's pane, else the window's
     */
    private Container getPane() {
        if (null != applet) {
            return applet.getContentPane();
        }
        return window instanceof RootPaneContainer ? ((RootPaneContainer) window).getContentPane() : window;
    }
}
