package seltato;

import java.util.Comparator;
import java.util.Vector;

/**
 * Ein Image File Directory (eine Seite) einer TIFF-Datei. Fehlt ein Tag, gilt der Vorgabewert
 * aus TIFF 6.0.
 */
public class Ifd
{
  private int offset;
  private int nextOffset;
  private final Vector<TiffField> tags = new Vector<TiffField>();

  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  public void setNextOffset(int nextOffset)
  {
    this.nextOffset = nextOffset;
  }

  public void addTag(TiffField tag)
  {
    tags.add(tag);
  }

  /**
   * @return das Tag mit der id oder null
   */
  public TiffField getTag(int id)
  {
    for(TiffField tag : tags)
      if(tag.getTag()==id)
        return tag;
    return null;
  }

  public void sortTags()
  {
    tags.sort(Comparator.comparingInt(TiffField::getTag));
  }

  public int[] getStripOffsets()
  {
    return getInts(273);
  }

  public int[] getStripByteCounts()
  {
    return getInts(279);
  }

  /**
   * @return RowsPerStrip; fehlt es (Vorgabe 2^32-1) oder ist es groesser als die Hoehe, die Hoehe
   */
  public int getRowsPerStrip()
  {
    int rows = getInt(278,-1);
    int height = getHeight();
    return rows<=0 || rows>height ? height : rows;
  }

  public int getCompression()
  {
    return getInt(259,1);
  }

  public int getWidth()
  {
    return getInt(256,0);
  }

  public int getHeight()
  {
    return getInt(257,0);
  }

  public int getSamplesPerPixel()
  {
    return getInt(277,1);
  }

  public int getBitsPerSample()
  {
    return getInt(258,1);
  }

  public int getPredictor()
  {
    return getInt(317,1);
  }

  private int[] getInts(int id)
  {
    TiffField tag = getTag(id);
    return tag==null ? new int[0] : tag.getIntValues();
  }

  private int getInt(int id, int defaultValue)
  {
    int[] values = getInts(id);
    return values.length==0 ? defaultValue : values[0];
  }
}
