package seltato;

/**
 * A TLS connection could not be opened.
 */
public class SslException
  extends Exception
{
  public SslException(String msg)
  {
    super(msg);
  }
}
