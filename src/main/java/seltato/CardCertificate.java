package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import javax.security.auth.x500.X500Principal;

/**
* X.509 certificate of a card (or of a soft key or a server). Its text form shows subject,
* issuer, serial number, validity and every extension; the Common PKI extensions are decoded.
*/
public class CardCertificate {

//  Attributes

    private final byte[] der;
    private final X509Certificate cert;
    private final X500Name subjectName;


//  Constructors

    /**
    * Constructor
    *
    * @param   der   the DER encoded certificate
    * @exception   ParseException   if it is not an X.509 certificate
    */
    public CardCertificate (byte[] der) throws ParseException {
        this.der = der;
        try {
            cert = (X509Certificate)CertificateFactory.getInstance ("X.509")
                                         .generateCertificate (new ByteArrayInputStream (der));
        } catch (CertificateException e) {
            throw new ParseException ("Invalid X.509 certificate: " + e.getMessage (), 0);
        }
        subjectName = toName (cert.getSubjectX500Principal ());
    } // CardCertificate


    /**
    * Constructor
    *
    * @param   sequence   the certificate as ASN.1 sequence
    * @exception   ParseException   if it is not an X.509 certificate
    */
    public CardCertificate (Asn1Sequence sequence) throws ParseException {
        this (sequence.encode ());
    } // CardCertificate



//  Methods

    /**
    * @return  the DER encoding
    */
    public byte[] getCertificateBytes () { return der; }


    /**
    * @return  the end of the validity period
    */
    public Date getExpiryDate () { return cert.getNotAfter (); }


    /**
    * @return  true if the validity period has ended
    */
    public boolean isExpired () {
        return new Date ().after (cert.getNotAfter ());
    } // isExpired


    public X500Principal getIssuer () { return cert.getIssuerX500Principal (); }

    public X500Principal getSubject () { return cert.getSubjectX500Principal (); }

    public BigInteger getSerialNumber () { return cert.getSerialNumber (); }

    public PublicKey getPublicKey () { return cert.getPublicKey (); }


    /**
    * @return  the X.509 version of the certificate (1 to 3)
    */
    public int getCardVersion () { return cert.getVersion (); }


    /**
    * @return  the subject, with the common name and the name to show for the holder
    */
    public X500Name getSubjectName () { return subjectName; }


    private static X500Name toName (X500Principal principal) throws ParseException {
        return new X500Name ((Asn1Sequence)Asn1Reader.read (principal.getEncoded ()));
    } // toName


    /**
    * @return  the printer of an extension value, chosen by the extension OID
    */
    private static ValueNode createValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Object value)
                                         throws ParseException, IOException {
        switch (oid.getId ()) {
        case "1.3.36.8.3.1":  return new TimeValue (oid, critical, value);           // dateOfCertGen
        case "1.3.36.8.3.2":  return new Procuration (oid, critical, value);
        case "1.3.36.8.3.3":  return new Admissions (oid, critical, value);
        case "1.3.36.8.3.4":  return new MonetaryAmount (oid, critical, value);      // monetaryLimit
        case "1.3.36.8.3.5":  return new AgeRestriction (oid, critical, value);      // declarationOfMajority
        case "1.3.36.8.3.10": return new CertificateChoice (oid, critical, value);   // requestedCertificate
        case "1.3.36.8.3.12": return new TextValue (oid, critical, value);           // certInDirSince
        case "1.3.36.8.3.13": return new CertificateHashInfo (oid, critical, value); // certHash
        case "1.3.36.8.3.8":                                                          // restriction
        case "1.3.36.8.3.14":                                                         // nameAtBirth
        case "1.3.36.8.3.15": return new StringValue (oid, critical, value);         // additionalInformation
        case "2.5.29.54":     return new IntegerValue (oid, critical, value);        // inhibitAnyPolicy
        default:              return new ValueWrapper (oid, critical, value);
        }
    } // createValue


    /**
    * Return a String representing this Object
    *
    * @param   indent  the indentation of the lines
    * @param   firstlineIndent  whether the first line starts with the indentation
    * @return          String representing this Object
    * @exception   ParseException   if an extension cannot be decoded
    */
    public String toIndentedString (String indent, boolean firstlineIndent) throws ParseException {

        String tab  = indent + "    ";
        String tab2 = tab + "    ";
        DateFormat format = DateFormat.getInstance ();

        StringBuffer b = new StringBuffer ();
        if (firstlineIndent) b.append (indent);
        b.append ("{\n");
        b.append (tab + "subject = " + subjectName.toIndentedString (tab, false) + "\n");
        b.append (tab + "issuer = " + toName (getIssuer ()).toIndentedString (tab, false) + "\n");
        b.append (tab + "serialNumber = " + getSerialNumber () + "\n");
        b.append (tab + "notBefore = " + format.format (cert.getNotBefore ()) + "\n");
        b.append (tab + "notAfter = " + format.format (cert.getNotAfter ()) + "\n");

        // TBSCertificate: the extensions are the [3] at its end
        Asn1Sequence tbs = (Asn1Sequence)((Asn1Sequence)Asn1Reader.read (der)).get (0);
        Asn1Object last = tbs.get (tbs.size () - 1);
        if (last instanceof Asn1Tagged && ((Asn1Tagged)last).getTag () == 3) {
            Asn1Sequence extensions = (Asn1Sequence)((Asn1Tagged)last).getObject ();
            b.append (tab + "extensions = \n" + tab + "{\n");
            for (int i = 0; i < extensions.size (); i++) {
                // Extension ::= SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }
                Asn1Sequence extension = (Asn1Sequence)extensions.get (i);
                Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier)extension.get (0);
                boolean critical = extension.size () > 2 && ((Asn1Boolean)extension.get (1)).getValue ();
                Asn1OctetString value = (Asn1OctetString)extension.get (extension.size () - 1);
                try {
                    ValueNode node = createValue (oid, critical, Asn1Reader.read (value.getBytes ()));
                    b.append (tab2 + oid.getId () + (critical ? " (critical)" : "") + " = "
                              + node.toIndentedString (tab2, false) + "\n");
                } catch (IOException e) {
                    throw new ParseException ("Extension " + oid.getId () + ": " + e.getMessage (), 0);
                }
            }
            b.append (tab + "}\n");
        }
        b.append (indent + "}");

        return b.toString ();
    } // toIndentedString


    /**
    * @return  the printable certificate; the JDK's text form if an extension cannot be decoded
    */
    @Override
    public String toString () {
        try {
            return toIndentedString ("", false);
        } catch (ParseException | RuntimeException e) {
            return cert.toString ();
        }
    } // toString

} // CardCertificate
