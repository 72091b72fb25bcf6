package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Eine LDAP-Suchanfrage.
 */
public class SearchRequest extends LdapMessage
{
  private String     baseDn         = null;
  /**
   * Numeric fields stay -1, typesOnly true and filter null until parse or a setter changes them.
   */
  private int        scope          = -1;
  private int        derefAliases   = -1;
  private int        sizeLimit      = -1;
  private int        timeLimit      = -1;
  private boolean    typesOnly      = true;
  private LdapFilter filter;
  private Vector     attributes     = new Vector();


  /**
   * Der Konstruktor
   * 
   * @param messageId Die ID mit der Referenznummer
   * @param op Der Inhalt des Filters als Objekt
   * @throws LdapException Diverse Fehler
   */
  public SearchRequest( int messageId, Asn1Sequence op  ) throws LdapException
  {
    super(messageId);

    parse(op);
  }

  /**
   * Der Konstruktor ohne zu parsende Daten
   * 
   * @param messageId Die Nachrichten-ID
   */
  public SearchRequest( int messageId )
    {
      // Fields keep their defaults; a base DN must be set before encoding.
      super(messageId);
    }

  
  /**
   * Basis-DN auslesen
   * 
   * @return Die Basis-DN
   */
  public String getBaseDn()
  {
    return baseDn;
  }

  /**
   * Eine Basis-DN setzen
   * 
   * @param baseDn Die neue Basis-DN
   */
  public void setBaseDn( String baseDn )
  {
    this.baseDn = baseDn;
  }
  
  
  /**
   * Den Scope auslesen
   * 
   * @return Der Scope
   */
  public int getScope()
  {
    return scope;
  }

  /**
   * Einen neuen Scope setzen
   * 
   * @param scope Der neue Scope
   */
  public void setScope( int scope )
  {
    this.scope = scope;
  }
  
  
  /**
   * Die Alias-Behandlung auslesen
   * 
   * @return Die Alias-Behandlung
   */
  public int getDerefAliases()
  {
    return derefAliases;
  }

  /**
   * Die Alias-Behandlung setzen
   * 
   * @param derefAliases Die neue Alias-Behandlung
   */
  public void setDerefAliases( int derefAliases )
  {
    this.derefAliases = derefAliases;
  }
  
  
  /**
   * Größe auslesen
   * 
   * @return Größe
   */
  public int getSizeLimit()
  {
    return sizeLimit;
  }

  /**
   * Eine Größe setzen
   * 
   * @param sizeLimit Größe
   */
  public void setSizeLimit( int sizeLimit )
  {
    this.sizeLimit = sizeLimit;
  }
  
  
  /**
   * Eine Zeit-Angabe auslesen
   * 
   * @return Die Zeit
   */
  public int getTimeLimit()
  {
    return timeLimit;
  }

  /**
   * Einen neuen Zeitwert setzen
   * 
   * @param timeLimit Der neue Zeitwert
   */
  public void setTimeLimit( int timeLimit )
  {
    this.timeLimit = timeLimit;
  }
  
  /**
   * Generell, ob Typen enthalten sind
   * 
   * @return Typen enthalten
   */
  public boolean isTypesOnly()
  {
    return typesOnly;
  }

  /**
   * Typen enthalten?
   * 
   * @param typesOnly Typen enthalten?
   */
  public void setTypesOnly( boolean typesOnly )
  {
    this.typesOnly = typesOnly;
  }
  
  
  /**
   * Den Filter auslesen
   * 
   * @return Der Filter
   */
  public LdapFilter getFilter()
  {
    return filter;
  }

  /**
   * Einen neuen Filter setzen
   * 
   * @param filter Der neue Filter
   */
  public void setFilter( LdapFilter filter )
  {
    this.filter = filter;
  }

  
  /**
   * Alle Attribute auslesen
   * 
   * @return Die Liste der Attribute
   */
  public Vector getAttributes()
  {
    return attributes;
  }

  /**
   * Neue Attribute setzen
   * 
   * @param attributes Neue Attribute als Liste-Element
   */
  public void setAttributes( Vector attributes )
  {
    // Stores the given list itself, so later changes by the caller change this request.
    this.attributes = attributes;
  }
  

  /**
   * Parsen der Felder des Asn1-Objekts
   * 
   * @param op Das ASN1-Objekt
   * @throws LdapException Diverse Fehler
   */
  public void parse( Asn1Sequence op ) throws LdapException
  {
    // Expects this order at indices 0 to 7: base DN, scope, alias handling, size limit, time
    // limit, types-only flag, filter, attribute list. A different type at any index fails the cast
    // with a ClassCastException, not an LdapException.
    try
    {
      baseDn = new String(
          ((Asn1OctetString)op.get(0)).getBytes(),
          "UTF-8"
          );
      
      scope = ((Asn1Integer)op.get(1)).getValue().intValue();
        
      derefAliases = ((Asn1Integer)op.get(2)).getValue().intValue();
      
      sizeLimit = ((Asn1Integer)op.get(3)).getValue().intValue();

      timeLimit = ((Asn1Integer)op.get(4)).getValue().intValue();

      typesOnly = ((Asn1Boolean)op.get(5)).getValue();

      filter = LdapFilter.parse((Asn1Tagged)op.get(6));
      
      addAttributes((Asn1Sequence)op.get(7));      
    }
    catch ( IOException i_exp )
    {
      throw( new LdapException("Fehler beim Empfangen der Anforderung: " + i_exp) );
    }
  }

  /**
   * Nimmt Attribute mit hoch in das Objekt
   * 
   * @param op Objekt mit zusätzlichen Attributen
   */
  private final void addAttributes( Asn1Sequence op )
  {
    // A decoding error is logged, not thrown; attributes read before it are kept, and parse goes
    // on.
    try
    {
      String attribute = null;

      for ( int loop = 0; loop < op.size(); loop += 1 )
      {
        attribute = new String(
          ((Asn1OctetString)op.get(loop)).getBytes(),
          "UTF-8"
          );

        // Attributes are added to the existing list, so parsing twice appends the second list to
        // the first.
        attributes.addElement(attribute);

        // Level 50, so this shows only when the configured level is 50 or higher.
        Logger.log ( "LDAP FILTER found attribute: " + attribute, 50);        
      }
    }
    catch ( IOException i_exp )
    {
      Logger.logException( i_exp );
    }    
  }
  
  
  /**
   * ASN1-Objekt mit den Filter-Elementen encodieren
   * 
   * @return Das ASN1-Element
   * @throws LdapException Diverse Fehler
   */
  @Override
  protected Asn1Tagged encodeOp() throws LdapException
  {
    try
    {
      // Elements are written in the order parse reads them. Scope and alias handling are encoded
      // as BigIntegerValue, the limits as Asn1Integer.
      Asn1Sequence op = new Asn1Sequence(true);
      
      op.add(
        new Asn1OctetString(getBaseDn().getBytes("UTF-8"))
        );

      op.add(new BigIntegerValue( BigInteger.valueOf(getScope()) ) );

      op.add(new BigIntegerValue( BigInteger.valueOf(getDerefAliases()) ) );

      op.add(new Asn1Integer( BigInteger.valueOf(getSizeLimit()) ) );

      op.add(new Asn1Integer( BigInteger.valueOf(getTimeLimit()) ) );

      op.add(new Asn1Boolean(isTypesOnly()));

      // The filter is mandatory; a request without one is not sent.
      if ( getFilter() == null ) {
        throw( new LdapException("Filter not set for search.") );
      }
      op.add(getFilter());

      Asn1Sequence attrs = new Asn1Sequence(true);
      
      for ( int loop = 0; loop < getAttributes().size(); loop++ ) {
        // Every attribute must be a String; setAttributes does not check this.
        attrs.add(new Asn1OctetString(((String)getAttributes().elementAt(loop)).getBytes("UTF-8")));
      }
      op.add(attrs);

      return( new Asn1Tagged(
          op,
          3,
          true,
          false,
          true
          ) );
    }
    catch ( Exception e )
    {
      // Any failure, including a null base DN, is logged and then rethrown as an LdapException.
      Logger.logException( e );
      throw( new LdapException("Fehler beim Erzeugen der Suchanfrage: " + e) );
    }
  }
}
