package seltato;

/**
 * Unicode normalization to the composed form NFC, so that a name sent decomposed (NFD) equals
 * the same name sent composed.
 */
public class UnicodeNormalizer
  implements Normalizer
{
  @Override
  public String normalize(String text)
  {
    return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
  }
}
