package seltato;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wahlfreier Zugriff auf die Rohdaten einer Datei oder eines Byte-Arrays. Die Position teilen
 * sich alle {@link RandomAccessStream}s, die darueber liegen.
 */
public class SeekableInput implements Closeable
{
  private RandomAccessFile file;
  private byte[] data;
  private int pos;

  public SeekableInput(File file) throws FileNotFoundException
  {
    this.file = new RandomAccessFile(file,"r");
  }

  public SeekableInput(byte[] data)
  {
    this.data = data;
  }

  /**
   * @return true, wenn die Daten in einer Datei liegen und nicht im Speicher
   */
  public boolean isFile()
  {
    return file!=null;
  }

  public long position() throws IOException
  {
    return file!=null ? file.getFilePointer() : pos;
  }

  public void seek(long position) throws IOException
  {
    if(file!=null)
      file.seek(position);
    else
      pos = (int)position;
  }

  public long length() throws IOException
  {
    return file!=null ? file.length() : data.length;
  }

  public void readFully(byte[] bytes) throws IOException
  {
    if(file!=null)
      file.readFully(bytes);
    else
    {
      if(bytes.length>data.length-pos)
        throw new EOFException();
      System.arraycopy(data,pos,bytes,0,bytes.length);
      pos += bytes.length;
    }
  }

  /**
   * @return die naechsten vier Bytes, big-endian gelesen
   */
  public int readInt() throws IOException
  {
    byte[] b = new byte[4];
    readFully(b);
    return ByteArrays.toNumber(b,0,4);
  }

  /**
   * @return die naechsten zwei Bytes, big-endian gelesen
   */
  public short readShort() throws IOException
  {
    byte[] b = new byte[2];
    readFully(b);
    return (short)ByteArrays.toNumber(b,0,2);
  }

  /**
   * @param bigEndian byte order des Streams
   * @return ein Stream ueber diese Eingabe (gemeinsame Position)
   */
  public RandomAccessStream asStream(boolean bigEndian)
  {
    return bigEndian ? new BigEndianStream(this) : new LittleEndianStream(this);
  }

  public void close() throws IOException
  {
    if(file!=null)
      file.close();
  }
}
