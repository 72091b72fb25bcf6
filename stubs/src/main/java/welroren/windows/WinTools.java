// Stand-in for the native Windows registry wrapper (the WinTools DLL): the registry is a properties file.
package welroren.windows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The registry calls of the native wrapper, on the properties file that the system property
 * welroren.windows.registry names. A value is kept as "HKEY_LOCAL_MACHINE\key\path\valueName=text"
 * (in the file every backslash is doubled); a key is there when an entry starts with its path, and
 * a key made without values is kept as the entry "HKEY_LOCAL_MACHINE\key\path\=" of its unnamed
 * value. Key paths and value names are compared ignoring case, as on Windows. The file is read
 * when the object is made and written back on every change. Access rights are not checked.
 */
public class WinTools {

    /** the predefined handle of HKEY_LOCAL_MACHINE, 0x80000002 as a sign-extended int */
    private static final long HKEY_LOCAL_MACHINE = 0x80000002;

    private final File file;

    private final Properties values = new Properties();

    /** the path of each open key by its handle */
    private final Map<Long, String> handles = new HashMap<Long, String>();

    private long nextHandle = 1;

    /**
     * Reads the registry file; a file that does not exist yet is an empty registry.
     *
     * @throws IOException if the system property is not set (as when the DLL is missing) or the file
     *                     cannot be read
     */
    public WinTools() throws IOException {
        String name = System.getProperty("welroren.windows.registry");
        if (null == name) {
            throw new IOException("No registry file: system property welroren.windows.registry is not set.");
        }
        file = new File(name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
        }
    }

    /** Opens an existing key; a missing key throws. */
    public long regOpenKeyEx(long hKey, String subKey, long samDesired) throws IOException {
        String path = getPath(hKey) + "\\" + subKey;
        if (null == find(path + "\\", true)) {
            throw new IOException("Registry key not found: " + path);
        }
        return open(path);
    }

    /** Opens a key, and creates it first when it is missing. */
    public long regCreateKeyEx(long hKey, String subKey, String keyClass, long samDesired) throws IOException {
        String path = getPath(hKey) + "\\" + subKey;
        if (null == find(path + "\\", true)) {
            values.setProperty(path + "\\", "");
            save();
        }
        return open(path);
    }

    /** Reads a string value; a missing value throws. */
    public String regQueryValueEx(long hKey, String valueName) throws IOException {
        String name = find(getPath(hKey) + "\\" + valueName, false);
        if (null == name) {
            throw new IOException("Registry value not found: " + getPath(hKey) + "\\" + valueName);
        }
        return values.getProperty(name);
    }

    /** Writes a string value, under the spelling of its name that is already there. */
    public void regSetValueEx(long hKey, String valueName, String value) throws IOException {
        String name = find(getPath(hKey) + "\\" + valueName, false);
        values.setProperty(null == name ? getPath(hKey) + "\\" + valueName : name, value);
        save();
    }

    public void regCloseKey(long hKey) throws IOException {
        if (null == handles.remove(hKey)) {
            throw new IOException("Invalid registry handle " + hKey);
        }
    }

    private String getPath(long hKey) throws IOException {
        if (HKEY_LOCAL_MACHINE == hKey) {
            return "HKEY_LOCAL_MACHINE";
        }
        String path = handles.get(hKey);
        if (null == path) {
            throw new IOException("Invalid registry handle " + hKey);
        }
        return path;
    }

    private long open(String path) {
        handles.put(nextHandle, path);
        return nextHandle++;
    }

    /** The stored entry name that equals name, or with prefix starts with it, ignoring case; else null. */
    private String find(String name, boolean prefix) {
        for (String stored : values.stringPropertyNames()) {
            if (prefix ? stored.regionMatches(true, 0, name, 0, name.length()) : stored.equalsIgnoreCase(name)) {
                return stored;
            }
        }
        return null;
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, "Windows registry stand-in (welroren.windows.WinTools)");
        }
    }
}
