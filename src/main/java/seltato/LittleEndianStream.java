/*
 * Reads ints and shorts in little-endian order: each value read through the wrapped input has its
 * byte order reversed before it is returned.
 */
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
    return Short.reverseBytes(input.readShort());
  }
}
