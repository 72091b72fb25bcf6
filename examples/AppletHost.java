import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;

import welroren.secauthenticator.SecAuthenticatorApplet;

/**
 * Does the browser's part for SecAuthenticatorApplet: the applet sits in a frame on the page given
 * (document base; its directory is the code base, where the server holds SecAuthenticator.jar),
 * gets its parameters, and the pages it asks the browser to show are printed with their target.
 * The applet is initialized and started, and stopped when the frame closes.
 *
 * <pre>
 * java -cp target/classes examples/AppletHost.java PAGE [NAME=VALUE ...]
 * </pre>
 */
public class AppletHost implements AppletStub, AppletContext {

    private final URL page;

    private final URL codeBase;

    /** the parameters by lower-case name: a browser finds them in any case */
    private final Map<String, String> parameters = new HashMap<String, String>();

    private final SecAuthenticatorApplet applet = new SecAuthenticatorApplet();

    public AppletHost(String[] args) throws Exception {
        page = new URL(args[0]);
        codeBase = new URL(page, ".");
        for (int i = 1; i < args.length; i++) {
            String[] nameValue = args[i].split("=", 2);
            parameters.put(nameValue[0].toLowerCase(Locale.ROOT), nameValue[1]);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: AppletHost PAGE [NAME=VALUE ...]");
            System.exit(2);
        }
        new AppletHost(args).run();
    }

    private void run() {
        JFrame frame = new JFrame("SecAuthenticator applet host: " + page);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
            }
        });
        applet.setStub(this);
        frame.add(applet);
        frame.setSize(600, 400);
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet> singleton(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
