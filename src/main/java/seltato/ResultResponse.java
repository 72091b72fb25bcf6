/*
 * Reads the result code from the first element of an LDAP result sequence and encodes it back as a
 * fixed seven-byte body under tag 5.
 */
package seltato;

import java.io.IOException;

/**
 * Liest das Ergebnis einer LDAP-Operation ein.
 */
public class ResultResponse extends LdapMessage
{
  private int resultCode = -1;

  /**
   * Der Konstruktor
   * 
   * @param messageId Die Nachrichten-ID
   * @param op Das Objekt mit Ergebnis-Daten
   * @throws LdapException Diverse Fehler
   */
  public ResultResponse( int messageId, Asn1Sequence op ) throws LdapException
  {
    super(messageId);

    this.parse(op);
  }
  
  
  public int getResultCode()
  {
    return resultCode;
  }

  public void parse( Asn1Sequence op ) throws LdapException
  {
    try
    {
      resultCode = ((Asn1Integer)op.get(0)).getValue().intValue();

      for ( int loop = 1; loop < op.size(); loop += 1 ) {
        String tag = new String(
            ((Asn1OctetString)op.get(loop)).getBytes(),
            "UTF-8"
            );
      }
    }
    catch ( IOException i_exp )
    {
      throw( new LdapException("Fehler beim Einlesen der Antwort"+i_exp) );
    }
  }

  @Override
  protected Asn1Tagged encodeOp() throws LdapException
  {
    // BER layout: 0x0A 0x01 is an ENUMERATED of length one holding the code, followed by two empty
    // OCTET STRINGs (0x04 0x00). The byte cast keeps only the low 8 bits, so a code of 32 gives
    // 0x20 and the unset -1 gives 0xFF.
    byte result[] = new byte[7];

    result[0] = 0x0A;
    result[1] = 0x01;
    result[2] = (byte) resultCode;
    result[3] = 0x04;
    result[4] = 0x00;
    result[5] = 0x04;
    result[6] = 0x00;
    

    return( new Asn1Tagged(
        5,
        true,
        false,
        false,
        result
        ) );
  }
}
