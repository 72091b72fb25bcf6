package seltato;

/**
* AlgorithmIdentifier of a hash algorithm:
* SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }; shown by its OID.
*/
public class HashAlgorithm {

    private Asn1ObjectIdentifier algorithm;


    /**
    * Constructor
    *
    * @param   sequence the AlgorithmIdentifier
    */
    public HashAlgorithm (Asn1Sequence sequence) {
        algorithm = (Asn1ObjectIdentifier)sequence.get (0);
    } // HashAlgorithm


    /**
    * Return a String representing this Object
    *
    * @param   indent  the first line indentation
    * @param   firstlineIndent  whether the line starts with the indentation
    * @return          String representing this Object
    */
    public String toIndentedString (String indent, boolean firstlineIndent) {
        return (firstlineIndent ? indent : "") + algorithm.getId ();
    } // toIndentedString

} // HashAlgorithm
