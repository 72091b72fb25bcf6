/*
 * Parses and encodes an LDAP-style operation made of a base DN and a list of named attributes,
 * each holding byte-array values. The constructor hands the incoming sequence to parse, which
 * fills baseDn and the attributes vector. getValues then looks up values by name, and encodeOp
 * writes the same structure back as an octet string followed by a nested sequence, wrapped in a
 * tag 4 element.
 */
package seltato;

import java.io.IOException;
import java.util.Vector;

/** Eine Antwort mit Basis-DN und Attributen, die geparst und encodiert werden kann
 */
public class EntryListResponse extends LdapMessage
{
  private String baseDn = null;
  /**
   * Holds Attribute objects in the order parse reads them; a second parse call appends to this
   * list rather than replacing it.
   */
  private Vector attributes = new Vector();

  /**
   * Der Konstruktor
   * 
   * @param messageId Die Nachrichten-ID
   * @param op Das Objekt mit Zusatzdaten
   * @throws LdapException Diverse Fehler
   */
  public EntryListResponse( int messageId, Asn1Sequence op ) throws LdapException
  {
    super(messageId);

    parse(op);
  }
  
  /**
   * Returns the attribute's own value vector for the first name that matches ignoring case, or
   * null when none matches.
   */
  public Vector getValues(String attrName)
  {
    for ( int attrPos = 0; attrPos < attributes.size(); attrPos++ )
    {
      if ( ((Attribute)attributes.elementAt(attrPos)).getName().equalsIgnoreCase(attrName) ) {
        return( ((Attribute)attributes.elementAt(attrPos)).getValues());
      }
    }

    return null;
  }

  public void parse(Asn1Sequence op) throws LdapException
  {
    try
    {
      // Element 0 must be an octet string, read as UTF-8; any other element type throws a
      // ClassCastException, which the IOException handler below does not catch.
      baseDn = new String(
        ((Asn1OctetString)op.get(0)).getBytes(),
        "UTF-8"
        );
        
      Asn1Sequence attrs = (Asn1Sequence)op.get(1);

      Asn1Sequence attr = null;
      Asn1Sequence value = null;

      // Each element of attrs is a sequence of a name octet string and a value sequence; an empty
      // attrs yields no attributes.
      for ( int loop = 0; loop < attrs.size(); loop += 1 )
      {
        Attribute attribute = new Attribute();
        
        attr = (Asn1Sequence)attrs.get(loop);

        // Attributes name
        attribute.setName(new String(
          ((Asn1OctetString)attr.get(0)).getBytes(),
          "UTF-8"
          ));
         
        value = (Asn1Sequence)attr.get(1);

        // Attributes value
        for ( int innerLoop = 0; innerLoop < value.size(); innerLoop += 1 ) {
          attribute.addValue(((Asn1OctetString)value.get(innerLoop)).getBytes());
        }
        attributes.addElement(attribute);
      }
    }
    catch ( IOException i_exp )
    {
      throw( new LdapException("Fehler beim Einlesen der Anforderung: "+i_exp ) ) ;
    }
  }

  @Override
  protected Asn1Tagged encodeOp() throws LdapException
  {
    Asn1Sequence attrs    = null;
    Asn1Sequence attr     = null;
    Asn1Sequence value    = null;
    
    try
    {
      // A missing base DN is encoded as an empty octet string instead of failing.
      if ( baseDn == null ) {
        baseDn = new String();
      }
      
      byte  baseDnBytes[] = (new Asn1OctetString(baseDn.getBytes("UTF-8"))).encode();
      
      attrs = new Asn1Sequence(true);
      
      for ( int loop = 0; loop < attributes.size(); loop += 1 )
      {
        attr = new Asn1Sequence(true);
        
        attr.add(new Asn1OctetString(
          ((Attribute)attributes.elementAt(loop)).getName().getBytes("UTF-8")
          ));
        
        value = new Asn1Sequence(false);
        
        for ( int innerLoop = 0; innerLoop < ((Attribute)attributes.elementAt(loop)).getValues().size(); innerLoop++ )
        {
          Asn1OctetString v = null;
          
          if ( ((Attribute)attributes.elementAt(loop)).isBinary() ) {
            v = new Asn1OctetString((byte[])((Attribute)attributes.elementAt(loop)).getValues().elementAt(innerLoop));
          }
          else {
            v = new Asn1OctetString((byte[])((Attribute)attributes.elementAt(loop)).getValues().elementAt(innerLoop));
          }
          
          value.add(v);
        }
        
        attr.add(value);
        
        attrs.add(attr);
      }

      byte attributesBytes[] = attrs.encode();
      // The encoded base DN and attribute sequence are joined byte for byte, so the tagged element
      // carries both as its contents.
      byte allBytes[] = ByteArrays.concat(baseDnBytes, attributesBytes);

      return( new Asn1Tagged(
          4,
          true,
          false,
          false,
          allBytes
          ));
    }
    catch ( IOException i_exp )
    {
      throw( new LdapException("Fehler beim Senden der Antwort: "+i_exp) );
    }
  }
  
  
  /**
   * Keeps a name and its raw byte values in arrival order; duplicate names stay as separate
   * entries, and getValues finds only the first of them.
   */
  private class Attribute
  {
    private String name = null;
    private Vector values = new Vector();
    private boolean binary = false;
    
    public boolean isBinary()
    {
      return binary;
    }
    
    public String getName()
    {
      return name;
    }
    
    public void setName(String name)
    {
      this.name = name;
    }
    
    public void addValue(byte value[])
    {
      values.addElement(value);
    }
    
    public Vector getValues()
    {
      return values;
    }
  }
}
