package seltato;

/**
 * Hilfsfunktionen für Byte-Arrays
 */
public class ByteArrays
{
  /**
   * @param a Die ersten Bytes
   * @param b Die folgenden Bytes
   * @return Beide hintereinander
   */
  public static byte[] concat( byte[] a, byte[] b )
  {
    byte[] result = new byte[a.length + b.length];
    System.arraycopy( a, 0, result, 0, a.length );
    System.arraycopy( b, 0, result, a.length, b.length );
    return( result );
  }

  /**
   * @param data Die Bytes
   * @param off Der Anfang
   * @param len Die Anzahl der Bytes
   * @return Die Bytes als vorzeichenlose Big-Endian-Zahl
   */
  public static int toNumber( byte[] data, int off, int len )
  {
    int result = 0;
    for ( int i = off; i < off + len; i++ ) {
      result = (result << 8) | (data[i] & 0xff);
    }
    return( result );
  }

  /**
   * @param data Die Bytes (darf null sein)
   * @return Die Bytes, ein leeres Array bei null
   */
  public static byte[] normalize( byte[] data )
  {
    return( data == null ? new byte[0] : data );
  }
}
