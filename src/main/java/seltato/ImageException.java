package seltato;

/**
 * Fehler beim Lesen oder Entpacken eines Bildes.
 */
public class ImageException extends Exception
{
  public ImageException(String msg)
  {
    super(msg);
  }
}
