package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The properties the configuration is read from: those the host program passes, or those of
 * the program archive's SecAuthenticator.properties.
 */
public class PropertiesSource {

    private final Properties properties;

    /**
     * @param properties the properties, or null to start with none
     */
    public PropertiesSource(Properties properties) {
        this.properties = null == properties ? new Properties() : properties;
    }

    /**
     * Adds the properties of a properties file.
     *
     * @param data the content of the file (ISO 8859-1 with escapes)
     * @throws IOException if the data is missing or cannot be read
     */
    public void load(byte[] data) throws IOException {
        if (null == data) {
            throw new IOException("No properties file.");
        }
        properties.load(new ByteArrayInputStream(data));
    }

    /**
     * @param key the name of the property
     * @return the value without surrounding blanks, or null if it is not set or blank
     */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        if (null != value) {
            value = value.trim();
        }
        return null == value || value.isEmpty() ? null : value;
    }
}
