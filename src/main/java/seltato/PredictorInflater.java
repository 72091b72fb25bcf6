/*
 * Inflates a zlib-compressed buffer into a caller-sized array, then, when the predictor is 2,
 * undoes horizontal differencing in place, row by row. The dimensions and predictor come from the
 * constructor, and the no-argument form sets them all to zero, so only inflation happens.
 */
package seltato;

import java.util.zip.Inflater;

public class PredictorInflater
{
  private int width;
  private int height;
  private int predictor;
  private int samplesPerPixel;
  
  public PredictorInflater()
  {
    this(0,0,0,0);
  }

  public PredictorInflater(int width, int height, int predictor, int samplesPerPixel)
  {
    this.width = width;
    this.height = height;
    this.predictor = predictor;
    this.samplesPerPixel = samplesPerPixel;
  }
  
  public void inflatePredicted(byte[] compressed, byte[] inflated) throws ImageException
  {
	Inflater inflater = new Inflater();
	inflater.setInput(compressed);
	try
	{
	  // Inflation fills at most inflated.length bytes; any further compressed input is ignored.
	  inflater.inflate(inflated);
	}
	catch(Exception ex)
	{
	  Logger.log("TIFF inflater failed: "+ex.getMessage());
	  Logger.logException(ex);
	  inflater.end();
	  throw new ImageException("TIFF inflater failed: "+ex.getMessage());
	}
	inflater.reset();
	inflater.end();
    if(predictor==2)
    {
      // horizontal differencing: add the previous pixel's sample along each row
      for(int y=0; y<height; y++)
      {
        // Starts at the second pixel of row y; for example, width 4, 3 samples, y=1 gives
        // 3*(4+1)=15. Byte sums wrap modulo 256.
        int off = samplesPerPixel*(y*width+1);
        for(int s=samplesPerPixel; s<width*samplesPerPixel; s++)
        {
          inflated[off] += inflated[off-samplesPerPixel];
          off++;
        }
      }
    }
  } // inflatePredicted
}
