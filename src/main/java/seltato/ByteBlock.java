package seltato;

/**
 * Ein Block aus Bytes mit einer Markierung.
 */
class ByteBlock
{
  /**
   * Ein Block aus Bytes
   */
  byte data[];
  
  /**
   * Eine Markierung für diesen Block
   */
  boolean flag;

  
  /**
   * Der Konstruktor
   * 
   * @param data Ein Block aus Bytes
   * @param flag Eine Markierung für diesen Block
   */
  ByteBlock( byte data[], boolean flag )
  {
    // Keeps the given array itself, not a copy, so later changes by the caller show through
    // getData.
    this.data = data;
    this.flag = flag;
  }


  /**
   * Einen Block aus Bytes auslesen
   * 
   * @return Ein Block aus Bytes
   */
  public byte[] getData()
  {
    return( data );
  }

  /**
   * Der aktuelle Status der Markierung
   * 
   * @return Markierung gesetzt (true), keine Markierung (false)
   */
  public boolean isFlag()
  {
    return( flag );
  }
}
