package seltato;

/**
 * Ein Image File Directory (IFD) einer TIFF-Datei ist fehlerhaft.
 */
public class IfdFormatException extends Exception
{
  public IfdFormatException(String msg)
  {
    super(msg);
  }
}
