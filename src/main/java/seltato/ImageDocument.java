package seltato;

import java.util.List;
import java.util.Vector;

/**
 * Ein dekodiertes Bilddokument: eine {@link ImageData} je Seite (IFD).
 */
public class ImageDocument
{
  private int byteOrder;
  private RandomAccessStream stream;
  private final Vector<ImageData> pages = new Vector<ImageData>();

  /**
   * @param magic 0x4D4D002A (Motorola) oder 0x49492A00 (Intel)
   */
  public void setByteOrder(int magic)
  {
    this.byteOrder = magic;
  }

  public void setStream(RandomAccessStream stream)
  {
    this.stream = stream;
  }

  RandomAccessStream getStream()
  {
    return stream;
  }

  /**
   * Liegen die Daten in einer Datei, werden die Strips erst beim Entpacken einer Seite aus dem
   * Stream kopiert; der Decoder merkt sich dann nur ihre Bereiche. Sonst kopiert er sie gleich.
   *
   * @return true, wenn die Strips spaeter aus dem Stream kopiert werden muessen
   */
  public boolean needsStripCopy()
  {
    return stream!=null && stream.input.isFile();
  }

  public void add(ImageData page)
  {
    pages.add(page);
  }

  public List<ImageData> getPages()
  {
    return pages;
  }
}
