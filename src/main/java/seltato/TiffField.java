package seltato;

import java.util.Vector;

/**
 * Ein Tag-Eintrag eines IFD.
 */
public class TiffField
{
  private final int tag;
  private final int count;
  private final int offsetOrValue;
  private Vector values = new Vector();

  /**
   * @param offsetOrValue der Wert selbst, wenn er in den Eintrag passt und der Vektor der Werte leer bleibt
   */
  public TiffField(int tag, int type, int count, int offsetOrValue)
  {
    this.tag = tag;
    this.count = count;
    this.offsetOrValue = offsetOrValue;
  }

  public TiffField(int tag, int type, int count, byte[] data)
  {
    this(tag,type,count,0);
    values.add(data);
  }

  public int getTag()
  {
    return tag;
  }

  public void setValues(Vector values)
  {
    this.values = values;
  }

  /**
   * @return die Werte vorzeichenlos als int; BYTE, SHORT und LONG in jeder Form, die der
   *         TiffDecoder ablegt (einzelner Wert im Eintrag, Array, ein Objekt je Wert)
   */
  public int[] getIntValues()
  {
    if(values.isEmpty())
      return count==1 ? new int[] {offsetOrValue} : new int[0];
    Object first = values.get(0);
    if(first instanceof byte[])
    {
      byte[] bytes = (byte[])first;
      int[] ints = new int[bytes.length];
      for(int i=0; i<ints.length; i++)
        ints[i] = bytes[i] & 0xFF;
      return ints;
    }
    if(first instanceof short[])
    {
      short[] shorts = (short[])first;
      int[] ints = new int[shorts.length];
      for(int i=0; i<ints.length; i++)
        ints[i] = shorts[i] & 0xFFFF;
      return ints;
    }
    int[] ints = new int[values.size()];
    for(int i=0; i<ints.length; i++)
    {
      Object v = values.get(i);
      if(v instanceof Short)
        ints[i] = ((Short)v).intValue() & 0xFFFF;
      else if(v instanceof Integer)
        ints[i] = ((Integer)v).intValue();
    }
    return ints;
  }
}
