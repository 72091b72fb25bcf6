package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Eine LDAP-Nachricht mit einer Zahl sowie optional einem Namen und einem Wert.
 */
public class SessionRequest extends LdapMessage
{
  private String name = null;
  private String value = null;
  private int resultCode = -1;

  /**
   * Der Konstruktor
   * 
   * @param messageId Die Nachrichten-ID
   * @param op Das Objekt mit nötigen Informationen
   * @throws LdapException Diverse Fehler
   */
  public SessionRequest( int messageId, Asn1Sequence op ) throws LdapException
  {
    super(messageId);

    parse(op);
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getValue()
  {
    return value;
  }
  
  /**
   * Returns the number read by parse; it stays -1 until parse has succeeded.
   */
  public int getResultCode()
  {
    return resultCode;
  }

  /**
   * Reads the number and the optional name and value from the operation it is handed, e.g. the
   * result code, matched DN and diagnostic message of an extended response. A failed cast is not
   * caught and leaves as a ClassCastException, not an LdapException.
   */
  public void parse( Asn1Object asn1 ) throws LdapException
  {
    try
    {
      Asn1Sequence op = (Asn1Sequence)asn1;
    
      resultCode = ((BigIntegerValue)op.get(0)).getValue().intValue();
      
      // Name and value are optional; a shorter sequence leaves them null.
      if ( op.size() > 1 ) {
        name = new String(
            ((Asn1OctetString)op.get(1)).getBytes(),
            "UTF-8"
            );
      }
  
      if ( op.size() > 2 ) {
        value = new String(
            ((Asn1OctetString)op.get(2)).getBytes(),
            "UTF-8"
            );
      }
      
    }
    catch ( IOException i_exp )
    {
      throw( new LdapException("Fehler beim Empfangen der Anforderung: "+i_exp) );
    }
  }

  @Override
  protected Asn1Tagged encodeOp() throws LdapException
  {
    Asn1Sequence op = new Asn1Sequence(true);

    // The number is turned into a BigInteger through its decimal string.
    BigIntegerValue baseValue = new BigIntegerValue(new BigInteger(new Integer(this.getResultCode()).toString()));
    Asn1OctetString name = new Asn1OctetString("".getBytes());
    Asn1OctetString value = new Asn1OctetString("".getBytes());
    
    // A name or value that is set takes the place of its empty placeholder, as UTF-8 like parse
    // reads it.
    if ( this.name != null ) {
      name = new Asn1OctetString(this.name.getBytes(StandardCharsets.UTF_8));
    }

    if ( this.value != null ) {
      value = new Asn1OctetString(this.value.getBytes(StandardCharsets.UTF_8));
    }

    op.add(baseValue);
    op.add(name);
    op.add(value);

    return( new Asn1Tagged(
        op,
        24,
        true, 
        false, 
        true
        ) );
  }
}
