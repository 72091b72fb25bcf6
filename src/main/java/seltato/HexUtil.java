package seltato;

/**
 * Hex-Darstellung von Bytes
 */
public class HexUtil
{
  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * @param data Die Bytes (darf null sein)
   * @return Die Bytes als Hex-String, "null" bei null
   */
  public static String toHex( byte[] data )
  {
    return( data == null ? "null" : toHex( data, 0, data.length ) );
  }

  /**
   * @param data Die Bytes
   * @param off Der Anfang
   * @param len Die Anzahl der Bytes
   * @return Die Bytes als Hex-String
   */
  public static String toHex( byte[] data, int off, int len )
  {
    StringBuilder sb = new StringBuilder( len * 2 );
    for ( int i = off; i < off + len; i++ ) {
      sb.append( DIGITS[(data[i] >> 4) & 0x0f] ).append( DIGITS[data[i] & 0x0f] );
    }
    return( sb.toString() );
  }

  /**
   * @param data Die Bytes
   * @param sep Das Trennzeichen zwischen zwei Bytes
   * @return Die Bytes als Hex-String mit Trennzeichen
   */
  public static String toHex( byte[] data, char sep )
  {
    StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < data.length; i++ ) {
      if ( i > 0 ) {
        sb.append( sep );
      }
      sb.append( toHex( data, i, 1 ) );
    }
    return( sb.toString() );
  }
}
