package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Loads the program's files: resources on the class path (such as the program archive
 * SecAuthenticator.jar), local files and files on a web server.
 */
public class ResourceLoader {

    /**
     * Seconds to wait for a web server's answer.
     */
    private static final int TIMEOUT = 60;

    /**
     * @param name the name of the resource on the class path, e.g. "SecAuthenticator.jar"
     * @return the content of the resource
     * @throws IOException if there is no such resource or it cannot be read
     */
    public byte[] readResource(String name) throws IOException {
        InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(name);
        if (null == in) {
            throw new FileNotFoundException("Resource " + name + " is not on the class path.");
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * @param path the path of a local file
     * @return the content of the file
     * @throws IOException if the file cannot be read
     */
    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Fetches a file from a web server with redirects allowed.
     *
     * @see #fetch(URL, String, boolean)
     */
    public HttpResult fetch(URL base, String name) throws IOException {
        return fetch(base, name, true);
    }

    /**
     * Fetches a file from a web server.
     *
     * @param base the URL the name is relative to, or null if the name is a full URL
     * @param name the name of the file
     * @param followRedirects whether the connection follows redirects
     * @return the server's answer
     * @throws IOException if the file cannot be fetched
     */
    public HttpResult fetch(URL base, String name, boolean followRedirects) throws IOException {
        String url = null == base ? name : new URL(base, name).toString();
        try {
            UrlHttpConnection connection = new UrlHttpConnection(url, TIMEOUT, null, null);
            try {
                connection.setFollowRedirects(followRedirects);
                connection.sendRequest();
                return connection.readResponse();
            } finally {
                connection.close();
            }
        } catch (SeltaToException e) {
            throw new IOException("Cannot fetch " + url + ": " + e.getMessage(), e);
        }
    }
}
