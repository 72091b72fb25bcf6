/*
 * Reads HTTP header lines from a stream up to the empty line, stores every line in the headers
 * list, and pulls out values such as host and port, content length, chunked encoding, gzip
 * acceptance, basic-auth credentials, cookies, language and a download file name. Subclasses can
 * change the Host line through rewriteHeader, which parseHeaders calls only for that header.
 * Static helpers derive a charset from a content type and a quoted file name from a
 * Content-Disposition value. getHeader searches the stored lines, so it returns results only after
 * parseHeaders has run.
 */
package seltato;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class HttpHeaderParser
{
  /**
   * Set true by a Content-Length of zero or more, and also by chunked transfer encoding;
   * subclasses read it directly.
   */
  protected boolean hasContentLength = false;
  private boolean connectionClose = false;
  private boolean chunked;
  private boolean gzipAccepted;
  private boolean hasEtag = false;
  private String host;
  private Integer port;
  /**
   * Raw header lines in arrival order, holding the rewritten Host line, the replaced Connection
   * line and the final empty line; getHeader searches it.
   */
  protected Vector headers = new Vector();
  private String authUser;
  private String authPassword;
  /**
   * Stays -1 when the Content-Length header is missing or empty.
   */
  private long contentLength = -1;
  private String contentType;
  private String etag;
  private String filename;
  private String userAgent;
  private String referer;
  private String language;
  private CookieStore cookies = new CookieStore();
  private String orgAuth;
  // Normalizes file names taken from Content-Disposition headers.
  private static Normalizer normalizer;
  /**
   * If UnicodeNormalizer cannot be built, normalizer stays null and parseFilename skips
   * normalization; catching Throwable also covers class-loading errors.
   */
  static
  {
    try
    {
      normalizer = new UnicodeNormalizer();
    }
    catch (Throwable ex)
    {
      Logger.warning("Could not initialize a Unicode normalizer: " +
          ex.getMessage());
    }
  }

  // Read and parse the HTTP headers from the inputstream's current
  // read-position, up to and including the empty line that ends them.
  public void parseHeaders(InputStream input)
    throws SeltaToException, IOException
  {
    while (true)
    {
      String line = readLine(input);
      if (null == line)
        throw new EOFException("The HTTP headers end before the empty line.");
      // Names are compared case-insensitively by prefix on the lowercased line, and only the first
      // branch whose prefix fits runs.
      String lowerCaseLine = line.toLowerCase();
      // Recognize the generic HTTP headers:
      if (lowerCaseLine.startsWith ("host"))
      {
        // Anything after a third ':' is ignored.
        int iFirst = line.indexOf(':') + 1;
        // Example "Host: example.org:8080": iFirst is 5, iLast is the second colon, Integer.decode
        // gives port 8080 and host becomes "example.org". Without a second colon, port keeps its
        // value and host is everything after the first colon.
        int iLast = line.indexOf(':', iFirst);
        if (iLast < 0)
          // There was no more ':' so we set
          // iLast to the end of the string:
          iLast = line.length();
        else
        {
          // There was another ':', so we try to read the
          // port:
          String portStr = line.substring(iLast + 1).trim();
          try
          {
            port = Integer.decode(portStr);
          }
          catch (NumberFormatException ex)
          {
            throw new SeltaToException("Invalid port: " + line +
                " " + ex.toString());
          }
        }
        host = line.substring(iFirst, iLast);
        host = host.trim();
        // Only the Host line goes through rewriteHeader, and the returned line is the one stored.
        line = rewriteHeader(line);
      }
      else if (lowerCaseLine.startsWith ("connection"))
      {
        // The check needs a space before close, as in "Connection: close".
        if (lowerCaseLine.endsWith(" close"))
          connectionClose = true;
        // always write Connection: close no matter what was given:
        line = "Connection: close";
      }
      else if (lowerCaseLine.startsWith("referer"))
        referer = line.substring(line.indexOf(':') + 1).trim();
      else if (lowerCaseLine.startsWith ("content-type"))
      {
        contentType = line.substring(line.indexOf(':') + 1).trim();
      }
      else if (lowerCaseLine.startsWith ("if-none-match"))
      {
        etag = line.substring(line.indexOf(':') + 1).trim();
        // Remove enclosing double quotes if any:
        if (etag.charAt(0) == '"')
          etag = etag.substring(1);
        // Example: If-None-Match: "abc" leaves etag as abc.
        if (etag.charAt(etag.length() - 1) == '"')
          etag = etag.substring(0, etag.length() - 1);
        hasEtag = true;
      }
      else if (lowerCaseLine.startsWith ("content-length"))
      {
        contentLength = parseContentLength(line);
        // parseContentLength returns -1 for an empty value, so the flag stays false then.
        hasContentLength = (0 <= contentLength);
      }
      else if (lowerCaseLine.startsWith ("accept-encoding"))
      {
        String encLine = line.substring(line.indexOf(':') + 1).trim();
        // Example "gzip, deflate" gives the tokens "gzip" and " deflate"; after trimming, a
        // case-insensitive match on any token sets gzipAccepted, while "gzip;q=0" would not match.
        for (StringTokenizer tok = new StringTokenizer(encLine, ","); tok.hasMoreTokens();)
          if ("gzip".equalsIgnoreCase(tok.nextToken().trim()))
            gzipAccepted = true;
      }
      else if (lowerCaseLine.startsWith("accept-language"))
      {
        language = line.substring(line.indexOf(':') + 1).trim();
        // Strip stuff after , or -:
        //language=en,en-us;q=1.0
        int iComma = language.indexOf(',');
        // Example "en-us,en;q=0.5": the comma cut gives "en-us" and the dash cut gives "en". The
        // checks use 0 < index, so a value starting with a comma or dash is kept whole.
        if (0 < iComma)
          language = language.substring(0, iComma);
        int iDash = language.indexOf('-');
        if (0 < iDash)
          language = language.substring(0, iDash);
      }
      else if (lowerCaseLine.startsWith ("transfer-encoding"))
      {
        String transferEncoding = line.substring(line.indexOf(':') + 1).trim();
        if (! "chunked".equalsIgnoreCase(transferEncoding))
          throw new SeltaToException("The only supported transfer-encoding is \"chunked\". \"" +
              transferEncoding + "\" is not supported.");
        chunked = true;
        // Chunked counts as a known length for hasContentLength, while contentLength keeps
        // whatever value it had.
        hasContentLength = true;
      }
      else if (lowerCaseLine.startsWith ("content-disposition"))
      {
        filename = parseFilename(line);
      }
      else if (lowerCaseLine.startsWith ("user-agent"))
      {
        userAgent = line.substring(line.indexOf(':') + 1).trim();
      }
      else if (lowerCaseLine.startsWith("authorization"))
      {
        // Basic auth header; username and password are always
        // decoded as UTF-8:
        int iEncBegin = line.lastIndexOf(' ');
        // The credential is the text after the last space, e.g. "Basic dXNlcjpwYXNz". The decoded
        // text is split at its first colon, so the password may itself contain colons; with no
        // colon, or a colon first, both fields stay unset.
        if (iEncBegin > 0)
        {
          // Trim out the encoded part:
          String encStr = line.substring(iEncBegin + 1, line.length());
          String decStr = new String(Base64.decode(encStr), "UTF-8");
          int iColon = decStr.indexOf(':');
          if (iColon > 0)
          {
            // Split the username and password at the colon:
            authUser = decStr.substring(0, iColon);
            authPassword = decStr.substring(iColon + 1, decStr.length());
          }
        }
      }
      else if (lowerCaseLine.startsWith("x-authorizeorg"))
      {
        // Organisation name; always decoded as UTF-8:
        int iEncBegin = line.lastIndexOf(' ');
        // Uses the same last-space rule as Authorization; the whole decoded text becomes the
        // organisation name.
        if (iEncBegin > 0)
        {
          // Trim out the encoded part:
          String encStr = line.substring(iEncBegin + 1, line.length());
          orgAuth = new String(Base64.decode(encStr), "UTF-8");
        }
      }
      else if (lowerCaseLine.startsWith("cookie"))
      {
        // Cookie: name1=value1; name2=value2
        StringTokenizer cookieTok = new StringTokenizer(line, " ;");
        // Tokens split on spaces and semicolons, so the first token is "Cookie:". Expressions with
        // no '=' or with '=' first are skipped; names and values are passed through
        // Base64Decoder.decode before storing.
        cookieTok.nextToken(); // skip the header name
        while (cookieTok.hasMoreTokens())
        {
          String cookieExpr = cookieTok.nextToken();
          int iCookie = cookieExpr.indexOf('=');
          if (0 < iCookie)
          {
            String name = Base64Decoder.decode(cookieExpr.substring(0, iCookie));
            String value = Base64Decoder.decode(cookieExpr.substring(iCookie + 1, cookieExpr.length()));
            cookies.put(name, value);
          }
        }
      }
      // A null line has already thrown, so every line, including the empty one that ends the loop,
      // is stored.
      if (null != line)
      {
        headers.addElement(line);
        if (line.length() == 0)
          break;
      }
    }
  }

  /**
   * Hook for subclasses, called only for the Host line; by default the line is kept unchanged.
   */
  protected String rewriteHeader(String line)
    throws SeltaToException
  {
    return line;
  }

  // Returns null if not found.
  public String getHeader (String name)
  {
    String result = null;
    // Unlike parseHeaders, the prefix match here is case-sensitive and the first match wins.
    // Example: getHeader("Host") on "Host: a:80" returns "a:80", the trimmed text after the first
    // colon.
    for(Iterator i = headers.iterator(); null == result && i.hasNext();)
    {
      String header = (String) i.next();
      if (header.startsWith(name))
      {
        int iFirst = header.indexOf(':');
        result = header.substring(iFirst + 1).trim();
      }
    }
    return result;
  }

  public long getContentLength()
  {
    return contentLength;
  }
  public String getFilename()
  {
    return filename;
  }

  public static String readLine(InputStream input)
    throws IOException
  {
    // parseHeaders treats a null result as the end of the stream.
    return readLineFlags(input, false, false);
  }
  public static String readLineFlags (InputStream input,
      boolean storeEOL, boolean throwEOH)
    throws IOException, EOFException
  {
    return StreamUtils.readLine(input, storeEOL, throwEOH);
  }

  private final long parseContentLength(String line)
    throws SeltaToException
  {
    int iLen = line.indexOf(':');
    if (iLen < 0)
      throw new SeltaToException("Invalid content-length header: " +
          line);
    String lenStr = line.substring(iLen + 1,
        line.length()).trim();
    // A missing value yields -1, the same as no header. A non-numeric value throws
    // SeltaToException, and a negative number such as "-5" is returned as is, which leaves
    // hasContentLength false.
    if (0 == lenStr.length())
      // Empty content-length header:
      return -1;
    try
    {
      return Long.parseLong(lenStr);
    }
    catch (NumberFormatException ex)
    {
      throw new SeltaToException("Invalid content-length header: " +
          line + " " + ex.toString());
    }
  }

  public static String stripParams(String type)
  {
    String typeWithoutParams = type;
    if (null != type)
    {
      // Example "text/html; charset=UTF-8" gives "text/html"; a null input stays null.
      int iParamsBegin = type.indexOf(';');
      if (0 <= iParamsBegin)
        typeWithoutParams = type.substring(0, iParamsBegin);
      typeWithoutParams = typeWithoutParams.trim();
    }
    return typeWithoutParams;
  }

  public String getCharset()
  {
    return extractCharset(contentType);
  }
  public static String extractCharset(String charsetDescr)
  {
    String charset = null;
    if (null != charsetDescr)
    {
      // e.g. text/html; charset=UTF-8
      charsetDescr = charsetDescr.toLowerCase();
      // Example text/html; Charset="UTF-8"; x=1 is lowercased, the value after '=' up to ';' is
      // trimmed to "utf-8" with its quotes, and stripQuotes removes them at the end. The result is
      // always lowercase.
      int iCharset = charsetDescr.indexOf("charset");
      if (0 <= iCharset)
      {
        int iEqu = charsetDescr.indexOf('=', iCharset + "charset".length());
        if (0 <= iEqu)
        {
          charset = charsetDescr.substring(iEqu + 1);
          int iSemColon = charset.indexOf(';');
          if (0 <= iSemColon)
            charset = charset.substring(0, iSemColon);
          charset = charset.trim();
        }
      }
    }
    // Fallback example: "text/plain" with no charset yields ISO-8859-1, while a type such as
    // application/json yields null.
    if (null == charset)
    {
      // We have no explicitly defined charset. A text/* mimetype
      // defaults to ISO-8859-1:
      String type = stripParams(charsetDescr);
      if (null != type)
      {
        int iSlash = type.indexOf('/');
        if (0 < iSlash)
          type = type.substring(0, iSlash);
        type = type.trim();
        if (type.equalsIgnoreCase("text"))
          charset = "ISO-8859-1";
      }
    }
    // Remove surrounding quotes:
    return stripQuotes(charset);
  }
  private static String stripQuotes(String charset)
  {
    if (null == charset)
      return null;
    // Removes any number of leading or trailing single or double quotes, one per pass, matched or
    // not; e.g. '"x" becomes x, and an empty string ends the loop at once.
    while (true)
      if (charset.startsWith("\"") ||
          charset.startsWith("'"))
        charset = charset.substring(1);
      else if (charset.endsWith("\"") ||
          charset.endsWith("'"))
        charset = charset.substring(0, charset.length() - 1);
      else
        break;
    return charset;
  }

  // Extracts the quoted file name from a Content-Disposition header,
  // after re-decoding it from ISO-8859-1 to UTF-8:
  public static String parseFilename(String contentDisposition)
  {
    if (null != contentDisposition)
    {
      try
      {
        // Now change the encoding from the mistaken ISO-8859-1 into
        // the correct UTF-8 encoding:
        contentDisposition =
          new String(contentDisposition.getBytes("ISO-8859-1"), "UTF-8");
      }
      catch (Exception ex)
      {
        Logger.error("Could not change the decoding of the " + 
            "attached file name from ISO-8859-1 to UTF-8. " +
            "Special characters in the filename in \"" + 
            contentDisposition + "\" may be wrong.");
        Logger.logException(ex);
      }
      if (null != normalizer)
        contentDisposition = normalizer.normalize(contentDisposition);
      // iStart is 0 when there is no ';', so a semicolon is required, and the substring skips one
      // character after it. Example: attachment; filename="a b.txt" yields "a b.txt". Only the
      // first parameter is inspected, and only a double-quoted value is accepted; anything else
      // returns null.
      int iStart = contentDisposition.indexOf(';') + 1;
      if (0 < iStart)
      {
        if (iStart + 1 < contentDisposition.length())
        {
          String contentDispName = contentDisposition.substring(iStart + 1);
          contentDispName = contentDispName.trim();
          if (contentDispName.startsWith("filename"))
          {
            int iEqu = contentDispName.indexOf('=');
            if (0 < iEqu)
            {
              if (iEqu + 1 < contentDispName.length())
              {
                String contentDispFilename = contentDispName.substring(iEqu + 1);
                contentDispFilename = contentDispFilename.trim();
                if (contentDispFilename.startsWith("\"") &&
                    contentDispFilename.endsWith("\""))
                {
                  // remove the double quotes:
                  contentDispFilename = contentDispFilename.substring(1,
                      contentDispFilename.length() - 1);
                  return contentDispFilename.trim();
                }
              }
            }
          }
        }
      }
    }
    return null;
  }
}
