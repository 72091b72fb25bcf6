package seltato;

import java.io.IOException;

/**
 * Intel byte order (II).
 */
public class LittleEndianStream extends RandomAccessStream
{
  public LittleEndianStream(SeekableInput input)
  {
    super(input);
  }

  public int readInt() throws IOException
  {
    return Integer.reverseBytes(input.readInt());
  }

  public short readShort() throws IOException
  {
    byte[] b = new byte[2];
    input.readFully(b);
    return (short)((b[1]&0xFF)<<8 | b[0]&0xFF);
  }
}
