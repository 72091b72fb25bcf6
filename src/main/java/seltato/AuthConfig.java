package seltato;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;

/**
 * The configuration of the authenticator. A value is taken from the applet's parameters, else
 * from the properties, else the default named at its getter applies. Colours are written
 * "#RRGGBB", switches "true" or "false".
 */
public class AuthConfig implements ClearanceSettings {

    private final PropertiesSource properties;

    private final JApplet applet;

    /**
     * @param properties the properties
     * @param applet the applet whose parameters come first, or null
     */
    public AuthConfig(PropertiesSource properties, JApplet applet) {
        this.properties = properties;
        this.applet = applet;
    }

    /**
     * Adds the properties of the program archive's SecAuthenticator.properties.
     *
     * @param data the content of the file
     * @throws IOException if the data is missing or cannot be read
     */
    public void loadProperties(byte[] data) throws IOException {
        properties.load(data);
    }

    /**
     * @param key the name of the setting
     * @return the value, or null if it is not set
     */
    private String get(String key) {
        String value = null == applet ? null : applet.getParameter(key);
        if (null != value && !value.trim().isEmpty()) {
            return value.trim();
        }
        return properties.getProperty(key);
    }

    private String get(String key, String defaultValue) {
        String value = get(key);
        return null == value ? defaultValue : value;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return null == value ? defaultValue : Boolean.parseBoolean(value);
    }

    private int getInt(String key, int defaultValue) {
        String value = get(key);
        if (null != value) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.warning("Setting " + key + " is no number: " + value);
            }
        }
        return defaultValue;
    }

    private Color getColor(String key, Color defaultValue) {
        String value = get(key);
        if (null != value) {
            try {
                return Color.decode(value);
            } catch (NumberFormatException e) {
                Logger.warning("Setting " + key + " is no colour: " + value);
            }
        }
        return defaultValue;
    }

    /** @return "language", default "de" */
    public String getLanguage() {
        return get("language", "de");
    }

    /** @return "country", default "DE" */
    public String getCountry() {
        return get("country", "DE");
    }

    /** @return "port" of SecRouter, default -1 (none) */
    public int getPort() {
        return getInt("port", -1);
    }

    /**
     * @param host the host the applet was loaded from, or null
     * @return the given host, else "host" of SecRouter, default "localhost"
     */
    public String resolveHost(String host) {
        return null != host ? host : get("host", "localhost");
    }

    /** @return "proxyHost" for connections to outside servers, default none */
    public String getProxyHost() {
        return get("proxyHost");
    }

    /** @return "proxyPort", default 8080 */
    public int getProxyPort() {
        return getInt("proxyPort", 8080);
    }

    /** @return "dataDirectory" of the user's files, default ".secauthenticator" in the home directory */
    public String getDataDirectory() {
        return get("dataDirectory", System.getProperty("user.home") + File.separator + ".secauthenticator");
    }

    /** @return "pkcs11Module": the PKCS#11 module (library) of the token of the reader type PKCS#11, default none */
    public String getPkcs11Module() {
        return get("pkcs11Module");
    }

    /** @return "trustedCert", the DER file of SecRouter's TLS certificate, default none */
    public String getTrustedCertName() {
        return get("trustedCert");
    }

    /** @return "targetFrame" of the browser for the page after the login, default "_self" */
    public String getTargetFrame() {
        return get("targetFrame", "_self");
    }

    /**
     * @return "cipher" for data encrypted for the card: 0 = 3DES, 3 = AES-128, 4 = AES-192,
     *         5 = AES-256 (default)
     */
    public int getCipherId() {
        return getInt("cipher", 5);
    }

    /** @return "useParentWindow": the wizard in the host's window, default false (own dialog) */
    public boolean useParentWindow() {
        return getBoolean("useParentWindow", false);
    }

    /** @return "helpPage", default "help.html" */
    public String getHelpPage() {
        return get("helpPage", "help.html");
    }

    /** @return "readerSelection": the user picks the card reader, default false */
    public boolean isReaderSelectionEnabled() {
        return getBoolean("readerSelection", false);
    }

    /** @return "softKeySearch": the wizard offers software keys, default true */
    public boolean isSearchEnabled() {
        return getBoolean("softKeySearch", true);
    }

    /** @return "autoLogin": the wizard reads the card when it opens, default false */
    public boolean isAutoLogin() {
        return getBoolean("autoLogin", false);
    }

    /** @return "softKey": the wizard asks for a software key when it opens, default false */
    public boolean isSoftKeyEnabled() {
        return getBoolean("softKey", false);
    }

    /** @return "pinRequired": a PIN the card reports verified counts, default true */
    public boolean isPinRequired() {
        return getBoolean("pinRequired", true);
    }

    /** @return "certCheck", default false */
    public boolean isCertCheckEnabled() {
        return getBoolean("certCheck", false);
    }

    /** @return "softKeyFilter": file types of software keys, default "pkcs8; p8; pkcs12; p12; pfx" */
    public String getSoftKeyFilter() {
        return get("softKeyFilter", "pkcs8; p8; pkcs12; p12; pfx");
    }

    /** @return "softCertFilter": file types of certificates, default "der; cer" */
    public String getSoftCertFilter() {
        return get("softCertFilter", "der; cer");
    }

    /** @return "defaultSubject" shown for a software key, default none */
    public String getDefaultSubject() {
        return get("defaultSubject");
    }

    /** @return "softKeyEncrypted": the remembered key is loaded again, default true */
    public boolean isSoftKeyEncrypted() {
        return getBoolean("softKeyEncrypted", true);
    }

    /** @return "loginAfterImport": log in right after a software key is read, default true */
    public boolean isLoginAfterImport() {
        return getBoolean("loginAfterImport", true);
    }

    /** @return "pinPad": the PIN is entered at the reader when it can, default true */
    public boolean isPinPadEnabled() {
        return getBoolean("pinPad", true);
    }

    /** @return "fontName" of the wizard's texts, default none (Dialog) */
    public String getFontName() {
        return get("fontName");
    }

    /** @return "backgroundColor", default white */
    public Color getBackgroundColor() {
        return getColor("backgroundColor", Color.white);
    }

    /** @return "foregroundColor", default black */
    public Color getForegroundColor() {
        return getColor("foregroundColor", Color.black);
    }

    /** @return "accentColor" of the card data, default #003399 */
    public Color getAccentColor() {
        return getColor("accentColor", new Color(0x003399));
    }

    /** @return "headerHeight" of the dialog's header picture, default 47 */
    public int getHeaderHeight() {
        return getInt("headerHeight", 47);
    }

    public boolean hasHeaderColor() {
        return null != getHeaderColor();
    }

    /** @return "headerColor", default none */
    public Color getHeaderColor() {
        return getColor("headerColor", null);
    }

    public boolean hasBottomLineColor() {
        return null != getBottomLineColor();
    }

    /** @return "bottomLineColor", default none */
    public Color getBottomLineColor() {
        return getColor("bottomLineColor", null);
    }

    public boolean hasMessageColors() {
        return null != getMessageBackground() && null != getMessageForeground();
    }

    /** @return "messageBackground", default none */
    public Color getMessageBackground() {
        return getColor("messageBackground", null);
    }

    /** @return "messageForeground", default none */
    public Color getMessageForeground() {
        return getColor("messageForeground", null);
    }

    /** @return "messageHeight", default 24 */
    public int getMessageHeight() {
        return getInt("messageHeight", 24);
    }

    /** @return "sidebarHeight" of the step list, default 322 */
    public int getSidebarHeight() {
        return getInt("sidebarHeight", 322);
    }

    /** @return "menuBackgroundColor" of the sidebar, default #E6E6E6 */
    public Color getMenuBackgroundColor() {
        return getColor("menuBackgroundColor", new Color(0xE6E6E6));
    }

    public boolean isTopStripEnabled() {
        return null != getTopStripColor();
    }

    /** @return "topStripColor", default none */
    public Color getTopStripColor() {
        return getColor("topStripColor", null);
    }

    /** @return "topRightImageHeight", default 38 */
    public int getTopRightImageHeight() {
        return getInt("topRightImageHeight", 38);
    }

    /** @return "logoX", default 15 */
    public int getLogoX() {
        return getInt("logoX", 15);
    }

    /** @return "logoWidth", default 151 */
    public int getLogoWidth() {
        return getInt("logoWidth", 151);
    }

    /** @return "logoHeight", default 47 */
    public int getLogoHeight() {
        return getInt("logoHeight", 47);
    }

    public boolean isLeftBarEnabled() {
        return null != getLeftBarColor();
    }

    /** @return "leftBarColor", default none */
    public Color getLeftBarColor() {
        return getColor("leftBarColor", null);
    }

    /** @return "leftBarHeight", default 47 */
    public int getLeftBarHeight() {
        return getInt("leftBarHeight", 47);
    }

    public boolean isMiddleBarEnabled() {
        return null != getMiddleBarColor();
    }

    /** @return "middleBarColor", default none */
    public Color getMiddleBarColor() {
        return getColor("middleBarColor", null);
    }

    /** @return "middleBarY", default 70 */
    public int getMiddleBarY() {
        return getInt("middleBarY", 70);
    }

    /** @return "middleBarHeight", default 2 */
    public int getMiddleBarHeight() {
        return getInt("middleBarHeight", 2);
    }

    /** @return "logoLink", the page the logo opens, default none */
    public String getLogoLinkUrl() {
        return get("logoLink");
    }

    /** @return "logLevel", default the given level */
    public int getLogLevel(int defaultLevel) {
        return getInt("logLevel", defaultLevel);
    }

    /** @return "logToFile", default false */
    public boolean isLogToFile() {
        return getBoolean("logToFile", false);
    }

    /** @return "logFileName", default "SecAuthenticator.log" */
    public String getLogFileName() {
        return get("logFileName", "SecAuthenticator.log");
    }

    /** @return "logDirectory", default none */
    public String getLogDirectory() {
        return get("logDirectory");
    }

    /** @return "dailyLogFile", default true */
    public boolean isDailyLogFile() {
        return getBoolean("dailyLogFile", true);
    }

    /** @return "fullDateSuffix", default false */
    public boolean isFullDateSuffix() {
        return getBoolean("fullDateSuffix", false);
    }

    /** @return "logSameThread", default false */
    public boolean isLogSameThread() {
        return getBoolean("logSameThread", false);
    }

    /** @return "warningDays" before a certificate expires, default 30 */
    public int getValidityDays() {
        return getInt("warningDays", 30);
    }

    /** @return "checkInterval" of the certificate check in seconds, default 3600 */
    public int getCheckIntervalSeconds() {
        return getInt("checkInterval", 3600);
    }

    /** @return "ocsp", default false */
    public boolean isOcspEnabled() {
        return getBoolean("ocsp", false);
    }
}
