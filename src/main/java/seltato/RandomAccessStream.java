/*
 * Number reading over a SeekableInput, with the byte order left to subclasses. Seeking, position,
 * length and readFully go straight to the input, so every stream over one input shares its
 * position.
 */
package seltato;

import java.io.IOException;

/**
 * Liest Zahlen in einer festen byte order aus einer {@link SeekableInput}.
 */
public abstract class RandomAccessStream
{
  protected final SeekableInput input;

  protected RandomAccessStream(SeekableInput input)
  {
    this.input = input;
  }

  /**
   * Reads the next four bytes and moves the shared position past them.
   */
  public abstract int readInt() throws IOException;

  public abstract short readShort() throws IOException;

  public void seek(long position) throws IOException
  {
    input.seek(position);
  }

  public long position() throws IOException
  {
    return input.position();
  }

  public long length() throws IOException
  {
    return input.length();
  }

  public void readFully(byte[] bytes) throws IOException
  {
    input.readFully(bytes);
  }
}
