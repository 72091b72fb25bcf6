package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Remembers the software key last used: its file, its subject and, Base64-encoded, the key and
 * certificate, in a file of the user's data directory.
 */
public class SoftKeyFiles {

    /**
     * Reads the remembered software key.
     *
     * @param key receives the remembered key if autoLoad is set
     * @param cert receives the remembered certificate if autoLoad is set
     * @param keyFilter the file types of keys, e.g. "p12; pfx"; the remembered key file is
     *            reported only if it is of one of them
     * @param certFilter the file types of certificates; the remembered certificate is not a file
     *            of its own, so this does not apply here
     * @param subject the subject to return if none is remembered
     * @param dataPath the file holding the remembered key
     * @param autoLoad whether key and certificate are loaded
     * @param keyFiles receives the remembered key file
     * @return the remembered subject, else the given one
     */
    public static String load(ByteArray key, ByteArray cert, String keyFilter, String certFilter,
            String subject, String dataPath, boolean autoLoad, Vector keyFiles) {
        File file = new File(dataPath);
        if (!file.isFile()) {
            return subject;
        }
        Properties saved = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                saved.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.log("Can not read remembered soft key " + dataPath + " : " + e);
            return subject;
        }
        String keyFile = saved.getProperty("keyFile");
        if (null != keyFile && isOfType(keyFile, keyFilter)) {
            keyFiles.addElement(keyFile);
        }
        if (autoLoad) {
            if (null != saved.getProperty("key")) {
                key.setBytes(Base64.decode(saved.getProperty("key")));
            }
            if (null != saved.getProperty("cert")) {
                cert.setBytes(Base64.decode(saved.getProperty("cert")));
            }
        }
        return saved.getProperty("subject", subject);
    }

    /**
     * @param name a file name
     * @param types file types separated by ";", e.g. "der; cer"
     * @return whether the name ends in "." and one of the types, ignoring case
     */
    private static boolean isOfType(String name, String types) {
        for (String type : types.split(";")) {
            if (name.toLowerCase().endsWith("." + type.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remembers a software key.
     *
     * @param key the key file's content
     * @param cert the certificate, or null if the key file holds it
     * @param subject the subject of the certificate, or null
     * @param keyFile the path of the key file, or null
     * @param dataPath the file to write
     * @throws IOException if the file cannot be written
     */
    public static void save(byte[] key, byte[] cert, String subject, String keyFile,
            String dataPath) throws IOException {
        Properties saved = new Properties();
        saved.setProperty("key", new String(Base64.encode(key, false), "US-ASCII"));
        if (null != cert) {
            saved.setProperty("cert", new String(Base64.encode(cert, false), "US-ASCII"));
        }
        if (null != subject) {
            saved.setProperty("subject", subject);
        }
        if (null != keyFile) {
            saved.setProperty("keyFile", keyFile);
        }
        File file = new File(dataPath);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            saved.store(out, null);
        } finally {
            out.close();
        }
    }
}
