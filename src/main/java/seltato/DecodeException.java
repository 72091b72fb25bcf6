package seltato;

/**
 * Fehler beim Dekodieren von Bilddaten; eine {@link ImageException}, damit jeder Aufrufer,
 * der ImageException meldet, auch diese meldet.
 */
public class DecodeException extends ImageException
{
  public DecodeException(String msg)
  {
    super(msg);
  }
}
