package seltato;

/**
 * The body of an HTTP response with the charset and file name the server named for it.
 */
public class HttpResult
{
  private byte[] body;
  private String charset;
  private String filename;

  public HttpResult(byte[] body, String charset, String filename)
  {
    this.body = body;
    this.charset = charset;
    this.filename = filename;
  }

  public byte[] getBody()
  {
    return body;
  }
}
