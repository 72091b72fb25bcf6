package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * A TLS client connection, directly or tunnelled through an HTTP proxy. The server must present
 * a certificate that the JVM's trust store (javax.net.ssl.trustStore) trusts, issued for
 * peerName. The handshake is done when the constructor returns.
 */
public class SslSocket
  extends Socket
{
  private SSLSocket socket;

  // proxyHost null or empty means no proxy; keepAlive turns on TCP keep-alive.
  public SslSocket(String proxyHost, int proxyPort, String host, int port,
      boolean keepAlive, String peerName)
    throws SslException
  {
    Socket tcp = null;
    try
    {
      if (null != proxyHost && 0 < proxyHost.length())
        tcp = new ProxySocket(proxyHost, proxyPort, host, port, true, 0);
      else
        tcp = new Socket(host, port);
      tcp.setKeepAlive(keepAlive);
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Null arguments select the default key managers, trust managers and random source.
      ctx.init(null, null, null);
      socket = (SSLSocket) ctx.getSocketFactory().createSocket(tcp, peerName, port, true);
      SSLParameters params = socket.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(params);
      socket.startHandshake();
    }
    catch (Exception ex)
    {
      try
      {
        if (null != tcp)
          tcp.close();
      }
      catch (IOException e)
      {}
      throw new SslException("Cannot open a TLS connection to " + host + ":" + port + ": " + ex);
    }
  }

  // The server's certificate chain; element [0] is the server's own certificate.
  public Certificate[] getServerCertificates()
    throws SSLPeerUnverifiedException
  {
    return socket.getSession().getPeerCertificates();
  }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return socket.getInputStream();
  }

  @Override
  public OutputStream getOutputStream()
    throws IOException
  {
    return socket.getOutputStream();
  }

  @Override
  public void setSoTimeout(int timeout)
    throws SocketException
  {
    socket.setSoTimeout(timeout);
  }

  @Override
  public void close()
    throws IOException
  {
    socket.close();
  }
}
