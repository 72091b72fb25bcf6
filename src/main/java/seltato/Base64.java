package seltato;

/**
 * Base64-Kodierung (über java.util.Base64)
 */
public class Base64
{
  /**
   * @param data Base64-Text als Bytes; Zeilenumbrüche und andere fremde Zeichen werden übergangen
   * @return Die dekodierten Bytes
   */
  public static byte[] decode( byte[] data )
  {
    return( java.util.Base64.getMimeDecoder().decode( data ) );
  }

  /**
   * @param text Base64-Text
   * @return Die dekodierten Bytes
   */
  public static byte[] decode( String text )
  {
    return( java.util.Base64.getMimeDecoder().decode( text ) );
  }

  /**
   * @param data Die Bytes
   * @param lineBreaks Zeilen von 76 Zeichen mit CR LF statt einer Zeile
   * @return Der Base64-Text als ASCII-Bytes
   */
  public static byte[] encode( byte[] data, boolean lineBreaks )
  {
    return( lineBreaks ? java.util.Base64.getMimeEncoder().encode( data )
                       : java.util.Base64.getEncoder().encode( data ) );
  }
}
