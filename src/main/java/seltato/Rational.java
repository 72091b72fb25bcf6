package seltato;

/**
 * TIFF-Typ RATIONAL: zwei vorzeichenlose 32-Bit-Werte, hier als int gespeichert.
 */
public class Rational
{
  private final int numerator;
  private final int denominator;

  public Rational(int numerator, int denominator)
  {
    this.numerator = numerator;
    this.denominator = denominator;
  }
}
