package seltato;

/**
 * Message texts by numeric id. No catalogue is shipped, so a message renders as its id in
 * brackets followed by its arguments, e.g. "[93070029] Window".
 */
public class Messages
{
  /**
   * The language set by the session
   */
  private static String language = null;

  /**
   * Die Sprache setzen
   *
   * @param lang Der Sprach-Code (z.B. "de")
   */
  public static void setLanguage( String lang )
  {
    language = lang;
  }

  /**
   * Eine Nachricht holen
   *
   * @param id Die Nummer der Nachricht
   * @return Die Nachricht
   */
  public static String get( int id )
  {
    return( "[" + id + "]" );
  }

  /**
   * Eine Nachricht mit einem Argument holen
   *
   * @param id Die Nummer der Nachricht
   * @param arg Das Argument
   * @return Die Nachricht
   */
  public static String get( int id, String arg )
  {
    return( format( id, new String[] { arg } ) );
  }

  /**
   * Eine Nachricht mit Argumenten holen
   *
   * @param id Die Nummer der Nachricht
   * @param args Die Argumente
   * @return Die Nachricht
   */
  public static String format( int id, String[] args )
  {
    StringBuilder result = new StringBuilder( get(id) );
    if ( args != null ) {
      for ( String arg : args ) {
        result.append( ' ' ).append( arg );
      }
    }
    return( result.toString() );
  }
}
