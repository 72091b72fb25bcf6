package seltato;

/**
 * Brings a text into one normal form.
 */
public interface Normalizer
{
  public String normalize(String text);
}
