package seltato;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
* Reads one BER encoded object from a stream and, if asked to, keeps the bytes read.
*/
public class BerStreamReader {

    /** the bytes of the object read, when collected; null otherwise */
    protected byte[] data;


    /**
    * Constructor
    *
    * @param   input               the stream
    * @param   collectTLV          keep the bytes read in {@link #data}
    * @param   indefiniteAllowed   whether the indefinite length form is accepted
    * @exception   ParseException   if no valid object can be read
    */
    public BerStreamReader (InputStream input, boolean collectTLV, boolean indefiniteAllowed) throws ParseException {
        final ByteArrayOutputStream collected = new ByteArrayOutputStream ();
        InputStream in = !collectTLV ? input : new FilterInputStream (input) {
            @Override
            public int read () throws IOException {
                int b = super.read ();
                if (b >= 0) collected.write (b);
                return b;
            }

            @Override
            public int read (byte[] buffer, int offset, int length) throws IOException {
                int n = super.read (buffer, offset, length);
                if (n > 0) collected.write (buffer, offset, n);
                return n;
            }
        };

        try {
            Asn1Reader.read (in, Integer.MAX_VALUE, indefiniteAllowed);
        } catch (IOException e) {
            throw new ParseException ("BER object cannot be read: " + e.getMessage (), collected.size ());
        }
        if (collectTLV) data = collected.toByteArray ();
    } // BerStreamReader

} // BerStreamReader
