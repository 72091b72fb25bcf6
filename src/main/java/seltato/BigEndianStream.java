package seltato;

import java.io.IOException;

/**
 * Motorola byte order (MM).
 */
public class BigEndianStream extends RandomAccessStream
{
  public BigEndianStream(SeekableInput input)
  {
    super(input);
  }

  public int readInt() throws IOException
  {
    return input.readInt();
  }

  public short readShort() throws IOException
  {
    byte[] b = new byte[2];
    input.readFully(b);
    return (short)((b[0]&0xFF)<<8 | b[1]&0xFF);
  }
}
