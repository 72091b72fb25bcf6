package seltato;

/**
 * Text-Hilfen für XML
 */
public class Util
{
  /**
   * XML-Entities auflösen: &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;#n; &amp;#xh;
   *
   * @param xml Der Text
   * @return Der Text ohne Entities; Unbekanntes bleibt stehen
   */
  public static String unescape( String xml )
  {
    StringBuilder sb = new StringBuilder( xml.length() );
    int pos = 0;
    int amp;
    while ( (amp = xml.indexOf( '&', pos )) >= 0 )
    {
      sb.append( xml, pos, amp );
      int semi = xml.indexOf( ';', amp );
      String entity = semi < 0 ? null : xml.substring( amp + 1, semi );
      String resolved = entity == null ? null : resolve( entity );
      if ( resolved == null ) {
        sb.append( '&' );
        pos = amp + 1;
      }
      else {
        sb.append( resolved );
        pos = semi + 1;
      }
    }
    return( sb.append( xml.substring( pos ) ).toString() );
  }

  /**
   * @param entity Der Name zwischen &amp; und ;
   * @return Der Text der Entity, oder null, wenn sie unbekannt ist
   */
  private static String resolve( String entity )
  {
    switch ( entity )
    {
    case "amp" : return( "&" );
    case "lt" : return( "<" );
    case "gt" : return( ">" );
    case "quot" : return( "\"" );
    case "apos" : return( "'" );
    default:
      break;
    }
    try
    {
      if ( entity.startsWith( "#x" ) || entity.startsWith( "#X" ) ) {
        return( new String( Character.toChars( Integer.parseInt( entity.substring( 2 ), 16 ) ) ) );
      }
      if ( entity.startsWith( "#" ) ) {
        return( new String( Character.toChars( Integer.parseInt( entity.substring( 1 ) ) ) ) );
      }
    }
    catch ( IllegalArgumentException e )
    {
      // keine gültige Zahl: die Entity bleibt stehen
    }
    return( null );
  }

  /**
   * Alle Vorkommen eines Textes ersetzen
   *
   * @param s Der Text
   * @param find Der gesuchte Text; ein leerer ändert nichts
   * @param repl Der Ersatz
   * @return Der Text mit Ersetzungen
   */
  public static String replace( String s, String find, String repl )
  {
    return( find.isEmpty() ? s : s.replace( find, repl ) );
  }
}
