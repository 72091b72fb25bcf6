/*
 * Serves int and short reads by passing each call unchanged to the wrapped seekable input.
 */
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
    // No bytes are swapped here; the value comes back as the input reads it.
    return input.readInt();
  }

  public short readShort() throws IOException
  {
    return input.readShort();
  }
}
