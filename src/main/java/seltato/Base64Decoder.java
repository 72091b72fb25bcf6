package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Text-Hilfen rund um Base64 und Log-Nachrichten
 */
public class Base64Decoder
{
  /**
   * @param b64Text Base64-Text, auch mit Leerzeichen und Zeilenumbrüchen
   * @return Der Text ohne Leerraum als ASCII-Bytes
   */
  public static byte[] normalize( String b64Text )
  {
    return( b64Text.replaceAll( "\\s", "" ).getBytes( StandardCharsets.US_ASCII ) );
  }

  /**
   * @param text Ein Text
   * @return Der Text, so wie er übergeben wurde
   */
  public static String decode( String text )
  {
    return( text );
  }

  /**
   * @return Das Zeilenende des Systems
   */
  public static String lineSeparator()
  {
    return( System.getProperty( "line.separator" ) );
  }
}
