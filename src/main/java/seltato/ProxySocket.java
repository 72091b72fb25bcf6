package seltato;

import java.awt.GridLayout;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A socket connected to an HTTP proxy. Without a tunnel, requests sent over it carry the absolute
 * URL; with a tunnel, the proxy is asked by CONNECT to pass the bytes on to the target, so any
 * protocol can be spoken. The proxies are those the JVM's ProxySelector names.
 */
public class ProxySocket
  extends Socket
{
  private String proxyHost;
  private int proxyPort;

  ProxySocket(String proxyHost, int proxyPort, String host, int port,
      boolean tunnel, int timeout)
    throws IOException
  {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
    if (tunnel)
    {
      String target = host + ":" + port;
      getOutputStream().write(("CONNECT " + target + " HTTP/1.0\r\nHost: " + target +
          "\r\n\r\n").getBytes("ISO-8859-1"));
      setSoTimeout(timeout);
      int code;
      String text;
      try
      {
        HttpResponseReader reader = new HttpResponseReader(getInputStream());
        code = reader.getStatusCode();
        text = reader.getStatusText();
      }
      catch (SeltaToException ex)
      {
        code = -1;
        text = ex.getMessage();
      }
      // After the proxy's answer the socket carries the target's bytes.
      setSoTimeout(0);
      if (200 != code)
      {
        close();
        throw new IOException("Proxy " + proxyHost + ":" + proxyPort +
            " did not open a tunnel to " + target + ": " + code + " " + text);
      }
    }
  }

  // The HTTP proxies for connections to the host; an empty array means a direct connection.
  public static ProxyEntry[] getProxies(String targetHost)
  {
    Vector<ProxyEntry> proxies = new Vector<ProxyEntry>();
    ProxySelector selector = ProxySelector.getDefault();
    if (null != selector)
      for (Proxy p : selector.select(URI.create("http://" + targetHost + "/")))
        if (Proxy.Type.HTTP == p.type() && p.address() instanceof InetSocketAddress)
        {
          InetSocketAddress a = (InetSocketAddress) p.address();
          proxies.addElement(new ProxyEntry(a.getHostString(), a.getPort()));
        }
    return proxies.toArray(new ProxyEntry[0]);
  }

  // Connects to host:port through the first proxy, if there is one, else directly. A ProxySocket
  // is returned only when a proxy is used. The timeout is in milliseconds, 0 means no limit.
  public static Socket open(String host, int port, boolean tunnel, int timeout)
    throws IOException
  {
    ProxyEntry[] proxies = getProxies(host);
    if (0 < proxies.length)
    {
      Logger.log("Using proxy " + proxies[0] + " for " + host + ":" + port);
      return new ProxySocket(proxies[0].getHost(), proxies[0].getPort(),
          host, port, tunnel, timeout);
    }
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(host, port), timeout);
    return socket;
  }

  // Asks the user for the proxy's user name and password; proxyAuthLine is the proxy's
  // "Proxy-Authenticate: ..." line or null, retry tells that the last ones were refused.
  // Returns {user, password}; cancelling the dialog throws.
  public static String[] requestProxyCredentials(String proxyHost, int proxyPort,
      String proxyAuthLine, boolean retry)
    throws IOException
  {
    JTextField user = new JTextField(20);
    JPasswordField password = new JPasswordField(20);
    JPanel panel = new JPanel(new GridLayout(0, 1));
    panel.add(new JLabel("Proxy " + proxyHost + ":" + proxyPort));
    if (null != proxyAuthLine)
      panel.add(new JLabel(proxyAuthLine));
    if (retry)
      panel.add(new JLabel("The proxy did not accept the user name and password."));
    panel.add(new JLabel("User name:"));
    panel.add(user);
    panel.add(new JLabel("Password:"));
    panel.add(password);
    if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(null, panel,
        "Proxy authentication", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE))
      throw new IOException("Proxy authentication at " + proxyHost + ":" + proxyPort +
          " was cancelled.");
    return new String[] { user.getText(), new String(password.getPassword()) };
  }

  public String[] requestCredentials(String proxyAuthLine, boolean retry)
    throws IOException
  {
    return requestProxyCredentials(proxyHost, proxyPort, proxyAuthLine, retry);
  }

  // The header line, with its CRLF, that sends {user, password} to the proxy; null without
  // credentials.
  public static byte[] getAuthorizationHeader(String[] credentials)
    throws IOException
  {
    if (null == credentials)
      return null;
    String userPassword = credentials[0] + ":" + credentials[1];
    return ("Proxy-Authorization: Basic " + new String(Base64.encode(
        userPassword.getBytes("UTF-8"), false), "UTF-8") + "\r\n").getBytes("UTF-8");
  }
}
