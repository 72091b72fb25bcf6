package seltato;

/**
 * Die Programm-Version
 */
public class Version
{
  /**
   * @return Die Version aus dem Manifest, sonst die des Quelltexts
   */
  public static String getVersion()
  {
    String version = Version.class.getPackage().getImplementationVersion();
    return( version != null ? version : "1.0" );
  }
}
