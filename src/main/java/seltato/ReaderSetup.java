package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The localized texts of the program, e.g. currency names under "cur" + ISO code.
 */
public class ReaderSetup {

    private static final Properties strings = new Properties();

    /**
     * Loads the texts for a language from the program archive: the entry
     * "strings_[lang].properties", then "strings_[lang]_[country].properties" over it. An absent
     * entry adds no texts.
     *
     * @param archive the program archive
     * @param lang the language code, e.g. "de"
     * @param country the country code, e.g. "DE"
     */
    public ReaderSetup(JarArchive archive, String lang, String country) {
        strings.clear();
        String[] names = { "strings_" + lang, "strings_" + lang + "_" + country };
        for (String name : names) {
            byte[] data = archive.readEntry(name + ".properties");
            if (null != data) {
                try {
                    strings.load(new ByteArrayInputStream(data));
                } catch (IOException e) {
                    Logger.warning("Cannot read texts " + name + ": " + e);
                }
            }
        }
    }

    /**
     * @param key the key of the text
     * @param defaultValue the text if there is none for the key
     * @return the text
     */
    public static String getString(String key, String defaultValue) {
        return strings.getProperty(key, defaultValue);
    }
}
