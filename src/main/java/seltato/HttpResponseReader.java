package seltato;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status line and the headers of an HTTP response. The stream is left at the first
 * byte of the body.
 */
public class HttpResponseReader
  extends HttpHeaderParser
{
  // For example, "HTTP/1.0 404 Not Found" gives code 404 and text "Not Found".
  private static final Pattern STATUS_LINE = Pattern.compile("HTTP/\\d\\.\\d +(\\d{3})(?: +(.*))?");
  private int statusCode;
  private String statusText;

  public HttpResponseReader(InputStream input)
    throws SeltaToException, IOException
  {
    String line = readLine(input);
    if (null == line)
      throw new EOFException("The HTTP server closed the connection without a response.");
    Matcher m = STATUS_LINE.matcher(line);
    if (! m.matches())
      throw new SeltaToException("Invalid HTTP status line: " + line);
    statusCode = Integer.parseInt(m.group(1));
    statusText = (null == m.group(2) ? "" : m.group(2));
    parseHeaders(input);
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public String getStatusText()
  {
    return statusText;
  }
}
