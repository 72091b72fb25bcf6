package seltato;

import java.io.IOException;
import java.util.Vector;

/**
 * Eine Seite (ein IFD) eines {@link ImageDocument} mit ihren Strips.
 */
public class ImageData
{
  private final ImageDocument document;
  private final Ifd ifd;
  // je Strip die Bytes (byte[]) oder ihr Bereich im Stream des Dokuments (int[] {start, ende})
  private final Vector<Object> strips = new Vector<Object>();

  public ImageData(ImageDocument document, Ifd ifd)
  {
    this.document = document;
    this.ifd = ifd;
  }

  public Ifd getIfd()
  {
    return ifd;
  }

  /**
   * Merkt sich den Bereich des naechsten Strips im Stream des Dokuments.
   */
  public void addRange(int start, int end)
  {
    strips.add(new int[] {start,end});
  }

  /**
   * Haengt den naechsten Strip an.
   */
  public void setData(byte[] strip)
  {
    strips.add(strip);
  }

  /**
   * Entpackt alle Strips nach dem Compression-Tag der Seite (1 keine, 5 LZW, 32773 PackBits,
   * 8 und 32946 Deflate; Predictor 2 bei LZW und Deflate).
   *
   * @return die Samples der Seite, Zeile fuer Zeile
   */
  public byte[] getSamples() throws IOException, ImageException
  {
    int width = ifd.getWidth();
    int height = ifd.getHeight();
    int samplesPerPixel = ifd.getSamplesPerPixel();
    int rowBytes = (width*samplesPerPixel*ifd.getBitsPerSample()+7)/8;
    int rowsPerStrip = ifd.getRowsPerStrip();
    int compression = ifd.getCompression();
    int predictor = ifd.getPredictor();
    byte[] samples = new byte[rowBytes*height];
    for(int i=0, y=0; i<strips.size() && y<height; i++, y+=rowsPerStrip)
    {
      int rows = Math.min(rowsPerStrip,height-y);
      byte[] strip = readStrip(i);
      byte[] out = new byte[rowBytes*rows];
      switch(compression)
      {
        case 1:
          System.arraycopy(strip,0,out,0,Math.min(strip.length,out.length));
          break;
        case 5:
          new LzwDecompressor(width,rows,predictor,samplesPerPixel).decompress(strip,out);
          break;
        case 32773:
          new PackBitsDecompressor().decompress(strip,out);
          break;
        case 8:
        case 32946:
          new PredictorInflater(width,rows,predictor,samplesPerPixel).inflatePredicted(strip,out);
          break;
        default:
          throw new ImageException("compression "+compression+" not supported");
      }
      System.arraycopy(out,0,samples,y*rowBytes,out.length);
    }
    return samples;
  }

  private byte[] readStrip(int i) throws IOException
  {
    Object strip = strips.get(i);
    if(strip instanceof byte[])
      return (byte[])strip;
    int[] range = (int[])strip;
    byte[] bytes = new byte[range[1]-range[0]];
    RandomAccessStream stream = document.getStream();
    stream.seek(range[0]);
    stream.readFully(bytes);
    return bytes;
  }
}
