package seltato;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JApplet;

/**
 * Splits a URL such as "https://host:8443/path?query" or "ldap://host:389/dc=example,dc=com"
 * into its parts. The path is taken as it is, so it may hold "://", "%2B" or "~~~".
 */
public class LdapUrl
{
  private String url;
  private String scheme;
  private String host;
  private int port = -1;
  private String path;
  private String query;

  public LdapUrl(String url)
    throws MalformedURLException
  {
    this.url = url;
    if (! isAbsolute(url))
      throw new MalformedURLException("No scheme in URL " + url);
    int iScheme = url.indexOf("://");
    scheme = url.substring(0, iScheme);
    // The authority ends at the first '/' or '?' after the scheme; a user part before '@' is
    // dropped.
    int iAuth = iScheme + 3;
    int iPath = iAuth;
    while (iPath < url.length() && '/' != url.charAt(iPath) && '?' != url.charAt(iPath))
      iPath++;
    String authority = url.substring(iAuth, iPath);
    authority = authority.substring(authority.lastIndexOf('@') + 1);
    int iPort = authority.lastIndexOf(':');
    if (0 <= iPort)
    {
      try
      {
        port = Integer.parseInt(authority.substring(iPort + 1));
      }
      catch (NumberFormatException ex)
      {
        throw new MalformedURLException("Invalid port in URL " + url);
      }
      authority = authority.substring(0, iPort);
    }
    host = authority;
    // An empty path is "/"; the query is what follows the first '?', null when there is none.
    path = url.substring(iPath);
    int iQuery = path.indexOf('?');
    if (0 <= iQuery)
    {
      query = path.substring(iQuery + 1);
      path = path.substring(0, iQuery);
    }
    if (! path.startsWith("/"))
      path = "/" + path;
  }

  // True when the text starts with a scheme and "://".
  public static boolean isAbsolute(String url)
  {
    return url.matches("[A-Za-z][A-Za-z0-9+.-]*://.*");
  }

  // The base URL of the applet's code.
  public static URL toUrl(JApplet applet)
  {
    return applet.getCodeBase();
  }

  public String getUrl()
  {
    return url;
  }

  public String getScheme()
  {
    return scheme;
  }

  public String getHost()
  {
    return host;
  }

  // -1 when the URL gives no port.
  public int getPort()
  {
    return port;
  }

  public String getPath()
  {
    return path;
  }

  public String getQuery()
  {
    return query;
  }

  // The distinguished name of an LDAP URL: the path without its leading '/', with %XX escapes
  // decoded as UTF-8. For example, "/ou=M%C3%BCller,dc=example" gives "ou=Müller,dc=example".
  public String getBaseDn()
  {
    // '+' stands for itself in a DN, so it is escaped before decoding.
    return URLDecoder.decode(path.substring(1).replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  @Override
  public String toString()
  {
    return url;
  }
}
