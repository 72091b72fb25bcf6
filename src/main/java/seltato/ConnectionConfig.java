package seltato;

/**
 * The proxy that connections to outside servers go through.
 */
public interface ConnectionConfig
{
  // null when no proxy is configured
  public String getProxyHost();

  public int getProxyPort();
}
