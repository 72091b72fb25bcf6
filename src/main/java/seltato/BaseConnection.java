package seltato;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Common part of the HTTP connections: the URL, the post data, its content type and the timeout.
 * Subclasses take the parsed URL in applyUrl and open their connection themselves.
 */
public abstract class BaseConnection
{
  private boolean https;
  private int timeout;
  private byte[] postData;
  private String contentType;

  // The timeout is given in seconds; 0 means no limit. Without post data the request is a GET.
  protected BaseConnection(
      String url, int timeout,
      byte[] postData, String contentType)
    throws MalformedURLException
  {
    this.timeout = timeout * 1000;
    this.postData = postData;
    this.contentType = contentType;
    setUrl(url);
  }

  // Parses the URL and hands it to the subclass; the https flag is set before that.
  protected void setUrl(String url)
    throws MalformedURLException
  {
    LdapUrl u = new LdapUrl(url);
    https = "https".equalsIgnoreCase(u.getScheme());
    applyUrl(u);
  }

  protected abstract void applyUrl(LdapUrl u)
    throws MalformedURLException;

  protected boolean isHttps()
  {
    return https;
  }

  protected byte[] getPostData()
  {
    return postData;
  }

  protected String getContentType()
  {
    return contentType;
  }

  // The timeout in milliseconds.
  protected int getTimeout()
  {
    return timeout;
  }

  public abstract void close()
    throws IOException;

  public abstract void sendRequest()
    throws IOException;

  public abstract HttpResult readResponse()
    throws IOException, SeltaToException;

  // Returns the DER encoding of the server's own certificate.
  public abstract byte[] getServerCertificate()
    throws SeltaToException;
}
