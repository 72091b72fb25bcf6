package seltato;

import java.io.InputStream;
import java.text.ParseException;

/**
 * This class resembles the behavior of {@link BerStreamReader} but keeps at most 32 bytes of the data read.
 */
public class BoundedBerReader extends BerStreamReader {
    
    /**
     * Reads the passed input via the super class {@link BerStreamReader} and truncates the collected data to 32 bytes.
     * 
     * @param input Stream being processed.
     * @param collectTLV Passed on to {@link BerStreamReader}.
     * @throws ParseException if thrown during processing the input data.
     */
    public BoundedBerReader(final InputStream input, final boolean collectTLV) throws ParseException {
        super(input, collectTLV, true);
        byte[] normalized = ByteArrays.normalize(super.data);
        if (normalized.length > 32) {
            byte[] boundedBuffer = new byte[32];
            System.arraycopy(normalized, 0, boundedBuffer, 0, 32);
            super.data = ByteArrays.normalize(boundedBuffer);
        }
    }
    
} // end class
