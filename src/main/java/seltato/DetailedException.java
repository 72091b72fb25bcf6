package seltato;

/**
 * Eine Exception, die zusätzliche Details für das Log liefert
 */
public interface DetailedException
{
  /**
   * @return Die Details
   */
  String getDetails();
}
