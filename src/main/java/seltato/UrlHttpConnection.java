package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Uses HttpURLConnection and reads the response in a daemon thread, so that readResponse can give
 * up after the timeout.
 */
public class UrlHttpConnection
  extends BaseConnection
{
  private java.net.URL url;
  private HttpURLConnection connection;
  private OutputStream output;
  private String proxyHost;
  private int proxyPort;
  private String[] proxyCredentials;
  private byte[] responseBody;
  private IOException responseError;



  public UrlHttpConnection(
      String url, int timeout,
      byte[] postData, String contentType)
    throws MalformedURLException, IOException, SeltaToException
  {
    super(url, timeout, postData, contentType);
    connect();
  }

  @Override
  public void close() throws IOException
  {}
 

  @Override
  protected void applyUrl(LdapUrl u)
    throws MalformedURLException
  {
    url = new java.net.URL(u.getUrl());
  }

  @Override
  public void sendRequest()
    throws IOException
  {
    byte[] postData = getPostData();
    if (null != postData)
    {
      // The body goes out here. Without a body nothing is written, and the request is sent when
      // the reader calls getInputStream. getOutputStream opens the connection, so every request
      // property has to be set before it.
      output = connection.getOutputStream();
      output.write(postData);
      output.close();
    }
  }

  public void addHeader(String name, String value)
  {
    // This only works before the connection is opened, so before sendRequest.
    connection.addRequestProperty(name, value);
  }

  public void setFollowRedirects(boolean enabled)
  {
    // Automatic redirects are always turned off; the argument is ignored.
    connection.setInstanceFollowRedirects(false);
  }

  private final void setResponseBody(byte[] body)
  {
    responseBody = body;
  }
  final void setError(IOException err)
  {
    responseError = err;
  }

  // Obtain the response, waiting at most the timeout for it to arrive.
  @Override
  public synchronized HttpResult readResponse()
    throws IOException, SeltaToException
  {
    (new ResponseReader(this)).start();
    // readResponse is synchronized because wait needs the monitor. The reader notifies inside
    // synchronized(owner), so it cannot notify before this wait has released the monitor, and no
    // notification is lost. A timeout of 0 waits until notified.
    try
    {
      this.wait(getTimeout());
    }
    catch (InterruptedException ex)
    {}
    // The reader writes both fields before entering the owner's monitor, so after a notified wait
    // they are visible here.
    if (null != responseError)
    {
      // A 407 makes getInputStream throw, but the status code can still be read from the
      // connection.
      if (HttpURLConnection.HTTP_PROXY_AUTH == connection.getResponseCode())
      {
        // The proxy needs some authentication codes...
        // user name and password for use when using an interactive proxy:
        boolean credentialsSent = (null != proxyCredentials);
        String proxyAuth = connection.getHeaderField("Proxy-Authenticate");
        if (null != proxyAuth)
          proxyAuth = "Proxy-Authenticate: " + proxyAuth;
        // An HttpURLConnection sends only one request, so connect builds a fresh one carrying the
        // new Proxy-authorization header.
        proxyCredentials = ProxySocket.requestProxyCredentials(
            proxyHost, proxyPort, proxyAuth, credentialsSent);
            // Use the new proxyCredentials in the new connection:
        connect();
        // send the request again on the new connection:
        sendRequest(); 
            // and try obtaining the now available response:
        return readResponse();
      }
      else // other HTTP response error
        throw responseError;
    }
    else // no error
      // The reader thread did not deliver a response within the timeout:
      if (null == responseBody)
        throw new InterruptedIOException("getResponse timed out");
      else
      {
        String charSet = HttpHeaderParser.extractCharset(
          connection.getContentType());
        Logger.fine("URLConn HTTP server charset=" + charSet);
        String filename = HttpHeaderParser.parseFilename(
          connection.getHeaderField("Content-Disposition"));
        Logger.fine("URLConn HTTP server suggested filename=" + filename);
        return new HttpResult(responseBody, charSet, filename);
      }
  }

  // Lookup a cookie in the response headers of the current connection:
  public String getCookie(String selection)
    throws SeltaToException
  {
    Map headers = connection.getHeaderFields();
    if (null == headers)
      throw new SeltaToException("Did not find any header fields " +
        "in the HTTP response.");
    List cookies = (List) headers.get("Set-Cookie");
    if (null == cookies)
      throw new SeltaToException("Did not find any cookies in the HTTP response.");
    // Looking for something like:
    // Set-Cookie: plop=54eb32572e324c67d7a25580403884aca799a183;expires=Wed, 04-Jul-2012 14:58:40 GMT;domain=localhost;path=/app
    // get what's between "=" and ";":
    String cookie = null;
    for (Iterator i = cookies.iterator(); null == cookie && i.hasNext ();)
    {
      String current = (String) i.next();
      String prefix = selection + "=";
      // For example, with selection "sid", the entry "sid=abc;path=/" yields "abc". Only the first
      // Set-Cookie entry starting with "sid=" is used.
      if (current.startsWith(prefix))
        cookie = current.substring(prefix.length());
    }
    if (null == cookie)
      throw new SeltaToException("Did not find cookie \"" + selection + 
        "\" in the HTTP response.");
    // cookie now points to a cookie value within a string.
    // trim out what's after the trailing semicolon:
    int iEnd = cookie.indexOf(';');
    // A cookie without attributes has no ';' and ends with its value.
    if (0 <= iEnd)
      return cookie.substring(0, iEnd);
    else
      return cookie;
  }

  protected void connect()
    throws UnknownHostException, IOException, SeltaToException
  {
    Logger.log("Using URLConnection to connect to " + url);
    // Only the first proxy is used:
    ProxyEntry[] proxies = ProxySocket.getProxies(url.getHost());
    if (null != proxies && proxies.length > 0)
    {
      ProxyEntry proxy = proxies[0];
      Logger.log("Using URLConnection with proxy " + proxy);
      proxyHost = proxies[0].getHost();
      proxyPort = proxies[0].getPort();
      // These are JVM-wide system properties, so the proxy applies to every URLConnection opened
      // later in the process. Only the first proxy returned is used.
      System.setProperty("http.proxyHost", proxyHost);
      System.setProperty("https.proxyHost", proxyHost);
      System.setProperty("http.proxyPort", Integer.toString(proxyPort));
      System.setProperty("https.proxyPort", Integer.toString(proxyPort));
    }
    SSLSocketFactory ssf = null;
    if (isHttps())
    {
      // https:
      // Create an SSL context that uses the default trust managers:
      try
      {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source.
        ctx.init(null, null, null);
        ssf = ctx.getSocketFactory();
      }
      catch (Exception ex)
      {
        Logger.logException(ex);
        throw new SeltaToException("Cannot init Java's SSL context: " +
          ex.getMessage());
      }
    }
    connection = (HttpURLConnection) url.openConnection();
    if (isHttps())
      ((HttpsURLConnection) connection).setSSLSocketFactory(ssf);
    // Proxy credentials are passed as a request header:
    if (null != proxyCredentials)
    {
      String proxyUser, proxyPassword;
      proxyUser = proxyCredentials[0];
      proxyPassword = proxyCredentials[1];
      if (null != proxyUser || null != proxyPassword)
      {
        String userPassword = proxyUser + ":" + proxyPassword;
        // For example, user "u" and password "p" give "Basic " followed by the Base64 of "u:p".
        String encUserPassword = "Basic " + new String(Base64.encode(
              userPassword.getBytes("UTF-8"), false), "UTF-8");
        connection.setRequestProperty("Proxy-authorization", encUserPassword);
      }
    }
    byte[] postData = getPostData();
    connection.setDoOutput(null != postData);
    String contentType = getContentType();
    if (null != contentType)
      connection.setRequestProperty("Content-Type", contentType);
  }

  // Returns the encoded certificate of the HTTPS server:
  @Override
  public byte[] getServerCertificate()
    throws SeltaToException
  {
    if (! isHttps())
      throw new SeltaToException(
          "This URL connection does not use HTTPS.");
    HttpsURLConnection cn = (HttpsURLConnection) connection;
    try
    {
      // Element [0] is the server's own certificate.
      return cn.getServerCertificates()[0].getEncoded();
    }
    catch (Exception e)
    {
      throw new SeltaToException(
          "Cannot get HTTPS server's certificate: " + e.getMessage());
    }
  }

  // Reads the response in a background thread and notifies the owner
  // when done.
  class ResponseReader extends Thread
  {
    UrlHttpConnection owner;

    public ResponseReader (UrlHttpConnection owner)
    {
      super ();
      // Daemon, so a reader still blocked after a timeout does not keep the JVM alive.
      this.setDaemon (true);
      this.owner = owner;
      // Cleared before each reader starts, so an error from an earlier attempt is not taken for
      // this one's.
      responseError = null;
    }

    @Override
    public void run ()
    {
      try
      {
        InputStream input = connection.getInputStream ();
        int contentLen = connection.getContentLength();
        ByteArrayOutputStream respBuf = new ByteArrayOutputStream();
        // -1 means the length is unknown and the stream is read to its end; 0 copies nothing.
        if (0 <= contentLen)
        {
          StreamUtils.copy(input, respBuf, contentLen);
        }
        else
        {
          StreamUtils.copy(input, respBuf);
        }
        owner.setResponseBody(respBuf.toByteArray());
      }
      catch (IOException e)
      {
        owner.setError(e);
      }
      synchronized (owner)
      {
        owner.notify();
      }
    }
  }
}
