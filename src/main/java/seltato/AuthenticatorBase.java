package seltato;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import welroren.windows.WinTools;

/**
 * What every session has: the applet or host program it runs in, its configuration, the program
 * archive, the window its dialogs belong to and the dialog factory, the texts, the browser and
 * the files of the user.
 */
public abstract class AuthenticatorBase implements ConnectionConfig {

    /**
     * The directory that local files are read from, or null for the working directory.
     */
    protected String baseUrl;

    private final JApplet applet;

    private final AuthConfig config;

    private final DialogFactory dialogFactory;

    private JarArchive archive;

    private Window parentWindow;

    private ButtonFactory buttonFactory;

    /**
     * Stores the settings, then loads the program archive, so a subclass finds it from its
     * constructor on.
     *
     * @param applet the applet, or null for a host program
     * @param config the configuration
     * @param baseUrl the directory of local files, or null
     * @param dialogFactory makes the dialogs
     * @throws SeltaToException if the program archive cannot be loaded
     */
    public AuthenticatorBase(JApplet applet, AuthConfig config, String baseUrl, DialogFactory dialogFactory)
            throws SeltaToException {
        this.applet = applet;
        this.config = config;
        this.baseUrl = baseUrl;
        this.dialogFactory = dialogFactory;
        loadResourceJar();
    }

    /**
     * @return the configuration given to the constructor
     */
    public AuthConfig createConfig() {
        return config;
    }

    /**
     * Loads the program archive and sets it with setArchive.
     */
    protected abstract void loadResourceJar() throws SeltaToException;

    /**
     * @param path the name of an entry of the program archive
     * @return the entry's content, or null if there is no such entry
     */
    public abstract byte[] loadArchiveEntry(String path) throws IOException;

    public JarArchive getArchive() {
        return archive;
    }

    public void setArchive(JarArchive archive) {
        this.archive = archive;
    }

    /**
     * Fetches a file from the server the applet was loaded from.
     *
     * @param name the name of the file, relative to the applet's code base
     * @return the server's answer
     * @throws IOException if the file cannot be fetched
     */
    public HttpResult openResource(String name) throws IOException {
        return new ResourceLoader().fetch(LdapUrl.toUrl(applet), name);
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    /**
     * @return the window the dialogs belong to, null until one is set
     */
    public Window getParentWindow() {
        return parentWindow;
    }

    public void setWindow(Window window) {
        parentWindow = window;
    }

    /**
     * @return the applet, or null for a host program
     */
    public JApplet getApplet() {
        return applet;
    }

    public boolean isApplet() {
        return null != applet;
    }

    /**
     * @return the wizard's buttons and fonts, made once from the archive and the configuration
     */
    public ButtonFactory getButtonFactory() {
        if (null == buttonFactory) {
            buttonFactory = new ButtonFactory(archive, config);
        }
        return buttonFactory;
    }

    public String getText(int id) {
        return Messages.get(id);
    }

    public String getFormattedText(int id, String argument) {
        return Messages.get(id, argument);
    }

    /**
     * Shows a page in the browser the applet runs in; a host program has none, so the page is
     * only logged.
     *
     * @param url the URL, absolute or relative to the applet's page
     * @param target the browser frame, e.g. "_blank"
     */
    public void showUrl(String url, String target) {
        if (!isApplet()) {
            Logger.log("No browser to show " + url + " in frame " + target);
            return;
        }
        try {
            applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), url), target);
        } catch (MalformedURLException e) {
            Logger.warning("Cannot show " + url + ": " + e.getMessage());
        }
    }

    /**
     * @return the Windows registry, null if its library is not there
     */
    public WinTools getWinTools() {
        try {
            return new WinTools();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the user's data directory ("dataDirectory"), made if it does not exist
     */
    public String getDataDirectory() {
        File dir = new File(config.getDataDirectory());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.warning("Cannot make the data directory " + dir);
        }
        return dir.getPath();
    }

    /**
     * Lets the user choose a file.
     *
     * @param extensions the file types offered, e.g. "der; cer"
     * @param directory the directory to start in, or null for the user's
     * @param title the title of the dialog
     * @return the file chosen, or null if the user cancelled
     */
    public FileSelection chooseFile(String extensions, String directory, String title) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle(title);
        chooser.setFileFilter(new FileNameExtensionFilter(extensions, extensions.split("\\s*;\\s*")));
        if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(parentWindow)) {
            return null;
        }
        File file = chooser.getSelectedFile();
        return new FileSelection(file.getParent(), file.getName());
    }

    public String getProxyHost() {
        return config.getProxyHost();
    }

    public int getProxyPort() {
        return config.getProxyPort();
    }
}
