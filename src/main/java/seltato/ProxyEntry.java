package seltato;

/**
 * An HTTP proxy given by host and port.
 */
public class ProxyEntry
{
  private String host;
  private int port;

  public ProxyEntry(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  @Override
  public String toString()
  {
    return host + ":" + port;
  }
}
