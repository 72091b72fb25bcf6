package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Decoder, der ein Bild aus einer {@link SeekableInput} in ein {@link ImageDocument} liest.
 */
public interface ImageDecoder
{
  void decode(SeekableInput input) throws FileNotFoundException, IOException, SeltaToException, IfdFormatException, DecodeException, ImageException;

  ImageDocument getDocument();
}
