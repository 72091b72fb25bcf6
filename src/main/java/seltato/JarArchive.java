package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The program archive SecAuthenticator.jar held in memory: its pictures, licence text and
 * default properties, looked up by entry name (e.g. "gfx/nOb.gif").
 */
public class JarArchive {

    private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

    /**
     * Reads every entry of the archive.
     *
     * @param jar the bytes of the JAR file
     * @throws IOException if the archive cannot be read
     */
    public JarArchive(byte[] jar) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
        try {
            for (ZipEntry entry = in.getNextEntry(); null != entry; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * @param name the entry name, e.g. "gfx/nOb.gif"
     * @return the content of the entry, or null if the archive has no such entry
     */
    public byte[] readEntry(String name) {
        return entries.get(name);
    }
}
