package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Speaks HTTP/1.0 directly over a socket. The socket is an SslSocket for https, or one from
 * ProxySocket.open otherwise. Redirects and proxy authentication are handled here by reconnecting
 * and resending.
 */
public class SocketHttpConnection
  extends BaseConnection
{
  private String url, host, requestPath;
  private Socket socket;
  private OutputStream output;
  private String[] proxyCredentials;
  private int port;
  private SslParams sslParams;
  private int sslMode;
  private boolean cacheable;
  private int redirectsLeft = 8;

  public SocketHttpConnection(
      String url, SslParams sslParams, int sslMode, int timeout,
      byte[] postData, String contentType, boolean cacheable)
    throws MalformedURLException, IOException, SeltaToException
  {
    super(url, timeout, postData, contentType);
    this.sslParams = sslParams;
    this.sslMode = sslMode;
    this.cacheable = cacheable;
    connect();
  }

  @Override
  public void close()
    throws IOException
  {
    if (null != socket)
    {
      socket.close();
      // Nulling the socket makes a second close do nothing.
      socket = null;
    }
  }

  @Override
  protected void applyUrl(LdapUrl u)
    throws MalformedURLException
  {
    url = u.getUrl();
    port = u.getPort();
    host = u.getHost();
    requestPath = u.getPath();
    // For example, path "/a" with query "x=1" gives "/a?x=1".
    String q = u.getQuery();
    if (null != q)
      requestPath += "?" + q;
    // A port of -1 means the URL gave none, so the scheme's default is used.
    if (port == -1)
    {
      if (isHttps())
        port = 443;
      else // not https
        port = 80;
    }
  }

  @Override
  public void sendRequest()
    throws IOException
  {
    String request;
    if (socket instanceof ProxySocket)
      request = url;
    else
      request = requestPath;
    byte[] postData = getPostData();
    ByteArrayOutputStream reqBuf = new ByteArrayOutputStream();
    // A proxy needs the absolute URL in the request line, while a direct server gets only the path
    // and query. Under HTTP/1.0 the server may end a body that has no Content-Length by closing
    // the connection.
    reqBuf.write(((null == postData ? "GET " : "POST ") +
                  request + " HTTP/1.0\r\n").getBytes("UTF-8"));
    if (socket instanceof ProxySocket)
    {
      // If we used a ProxySocket, then the socket is connected to the proxy,
      // and the HTTP Request contains a full URL, like:
      // GET http://www.host.example/index.html HTTP 1.0
      // so we also have to add eventual proxy authentication header:
      byte[] proxyCred = ProxySocket.getAuthorizationHeader(proxyCredentials);
      if (null != proxyCred)
        reqBuf.write(proxyCred);
    }
    reqBuf.write(("Host: " + host + "\r\n").getBytes("UTF-8"));
    if (! cacheable)
    {
      reqBuf.write("Cache-Control: no-cache\r\n".getBytes("UTF-8"));
      reqBuf.write("Pragma: no-cache\r\n".getBytes("UTF-8"));
    }
    reqBuf.write(("User-Agent: AuthClient " + Version.getVersion() + "\r\n").getBytes("UTF-8"));
    String contentType = getContentType();
    if (null != contentType)
      reqBuf.write(("Content-Type: " + contentType + "\r\n").getBytes("UTF-8"));
    if (null != postData)
    {
      reqBuf.write(("Content-Length: " +
                    String.valueOf(postData.length) + "\r\n").getBytes("UTF-8"));
    }
    // This blank line ends the header block, and the body follows it unchanged.
    reqBuf.write("\r\n".getBytes("UTF-8"));
    if (null != postData)
      reqBuf.write(postData);
    output.write(reqBuf.toByteArray());
  }

  @Override
  public HttpResult readResponse()
    throws SeltaToException, IOException
  {
    InputStream input = socket.getInputStream();
    // The read timeout is set before any read, so a stalled server raises a timeout instead of
    // blocking. A value of zero means no limit.
    socket.setSoTimeout(getTimeout());
    HttpResponseReader reader = new HttpResponseReader(input);
    int code = reader.getStatusCode();
    switch(code)
    {
    // A success sets redirectsLeft to 0, so any redirect read later on this same object is refused
    // at once.
    case 200: // ok
      // request went well, no more redirects:
      redirectsLeft = 0;
      String filename = reader.getFilename();
      Logger.fine("HTTP server suggested filename=" + filename);
      String charSet = reader.getCharset();
      Logger.fine("HTTP server charset=" + charSet);
      long contentLen = reader.getContentLength();
      // 100 << 20 is 104,857,600 bytes. Checking this first also keeps the (int) cast below from
      // overflowing.
      if ((100 << 20) < contentLen)
        throw new SeltaToException("HTTP response is longer than 100 MB.");
      ByteArrayOutputStream respBuf;
      if (contentLen <= 0)
      {
        // There was no content-length header.
        // Read all available data:
        respBuf = new ByteArrayOutputStream();
        StreamUtils.copy(input, respBuf);
      }
      else
      {
        // The HTTP response has a content-length header.
        // Read it:
        respBuf = new ByteArrayOutputStream((int) contentLen);
        StreamUtils.copy(input, respBuf, contentLen);
      }
      byte[] httpData = respBuf.toByteArray();
      // Callers get null, never an empty array, for an empty body.
      if (0 == httpData.length)
        // There is no data, so we return null, not an empty array:
        httpData = null;
      return new HttpResult(httpData, charSet, filename);

    case 301: // moved permanently
    case 302: // found
    case 303: // see other(url)
      // Each followed redirect uses one of the 8 in redirectsLeft, which also bounds how deep the
      // recursion goes. Once it is zero, the next redirect throws.
      if (0 < redirectsLeft)
        redirectsLeft--;
      else // no more redirects available
      {
        String msg = "URL " + url + " returned too many HTTP redirects.";
        Logger.error(msg);
        throw new SeltaToException(msg);
      }
      String location = reader.getHeader("Location");
      if (null == location)
      {
        String msg = "URL " + url + " returned a HTTP-moved code, but no new location: " +
              reader.getStatusText();
        Logger.warning(msg);
        throw new SeltaToException(msg);
      }
      else
        if (LdapUrl.isAbsolute(location))
        {
          // http server returned an absolute url:
          url = location;
        }
        else
        {
          // The server returned a relative URL; resolve it against
          // the current one.
          Logger.fine("HTTP server did not return an absolute URL for the new "
                      + "location, but only " + location);
          String loc;
          if (location.startsWith("/"))
          {
            // Absolute path.
            loc = location;
          }
          else
            // Relative path: append it to the directory of the
            // current path.
          {
            String oldPath = requestPath;
            int iPathEnd = oldPath.lastIndexOf('/');
            // For example, path "/dir/page" with location "next" gives "/dir/next". A path "/page"
            // has its only '/' at index 0 and gives "/next".
            if (0 < iPathEnd)
              loc = oldPath.substring(0, iPathEnd + 1) + location;
            else // old path does not contain a '/', bad, but try anyway
              loc = "/" + location;
          }
          // Reconstruct the url from the parts:
          url = (isHttps() ? "https" : "http") + "://" +
                host + ":" + port + loc;
        }
      Logger.fine("HTTP server returned a new location: " + url);
      // close the socket and establish a new connection to the new URL:
      socket.close();
      setUrl(url); // again new connection to the new url
      connect();
      // send a new HTTP request:
      sendRequest();
      // recursively receive the response from the new location:
      return readResponse();
    case 407: // proxy authentication required
      // only handled when the request goes through a ProxySocket:
      if (! (socket instanceof ProxySocket))
        break;
      // user name and password for use when using an interactive proxy:
      boolean credentialsSent = (null != proxyCredentials);
      String proxyAuth = reader.getHeader("Proxy-Authenticate");
      if (null != proxyAuth)
        proxyAuth = "Proxy-Authenticate: " + proxyAuth;
      // credentialsSent tells requestCredentials whether credentials had already been sent. sendRequest adds
      // the new ones through getAuthorizationHeader on the new socket.
      proxyCredentials = ((ProxySocket) socket).requestCredentials(proxyAuth, credentialsSent);
      // Create a new socket and try again:
      socket.close();
      connect();
      sendRequest();
      return readResponse();
    default: // Error issued from the HTTP server
    }
    // Some other error was reported; include the server's text in the report:
    throw new SeltaToException("HTTP request error: " + code + reader.getStatusText());
  }

  private final void connect()
    throws UnknownHostException, IOException, SeltaToException
  {
    if (isHttps())
    {
      // https:
      // Create an SSL version of the socket:
      try
      {
        socket = new SslSocket(null, 0, host, port,
            false, host);
      }
      catch (SslException ex)
      {
        Logger.logException(ex);
        // An SSL failure is rethrown as IOException, so callers handle it like any other
        // connection failure.
        throw new IOException("Cannot open HTTPS socket: " +
            ex.toString());
      }
    }
    else
    {
      // http:
      socket = ProxySocket.open(host, port, false, getTimeout());
    }
    // output belongs to the current socket and is replaced on every reconnect. sendRequest tells
    // proxied from direct sockets by their class.
    output = socket.getOutputStream();
  }

  // Returns the encoded certificate of the HTTPS server:
  @Override
  public byte[] getServerCertificate()
    throws SeltaToException
  {
    if (! isHttps())
      throw new SeltaToException(
          "This connection does not use HTTPS.");
    // The cast holds because connect creates an SslSocket for every https URL. Element [0] is the
    // server's own certificate; an empty chain or an encoding error becomes a SeltaToException.
    SslSocket sock = (SslSocket) socket;
    try
    {
      return sock.getServerCertificates()[0].getEncoded();
    }
    catch (Exception e)
    {
      throw new SeltaToException(
          "Cannot get HTTPs server's certificate: " + e.getMessage());
    }
  }
}
