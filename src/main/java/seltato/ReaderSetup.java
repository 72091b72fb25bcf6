package seltato;

import java.util.Properties;

/**
 * The localized texts of the program, e.g. currency names under "cur" + ISO code.
 */
public class ReaderSetup {

    private static final Properties strings = new Properties();

    /**
     * @param key the key of the text
     * @param defaultValue the text if there is none for the key
     * @return the text
     */
    public static String getString(String key, String defaultValue) {
        return strings.getProperty(key, defaultValue);
    }
}
