package seltato;

import java.io.File;

/**
 * A file the user chose: its directory and its name.
 */
public class FileSelection {

    private final String directory;

    private final String fileName;

    /**
     * @param directory the directory, with or without a separator at its end, or null
     * @param fileName the name of the file, or null
     */
    public FileSelection(String directory, String fileName) {
        this.directory = null == directory || directory.endsWith(File.separator) ? directory
                : directory + File.separator;
        this.fileName = fileName;
    }

    /**
     * @return the directory, ending in a separator, so that the file name can be appended
     */
    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }
}
