package seltato;

/**
 * Decompresses TIFF PackBits encoded data based on the {@link TiffDecoder}.
 */
public class PackBitsDecompressor extends TiffDecoder {

    /**
     * Decompresses TIFF PackBits encoded data.
     * 
     * @param compressed Byte array containing {@code (compressed)} data.
     * @param decompressed {@code (Uncompressed)} Byte array containing decompressed data.
     */
    public void decompress(byte[] compressed, byte[] decompressed) {
        int readOffset = 0; // read position in the compressed data
        int writeOffset = 0; // pointer for the decompressed data

        // until the output is filled
        while ((writeOffset < decompressed.length) && (readOffset < compressed.length - 1)) {
            byte length = compressed[readOffset++];

            if ((length >= 0) && (length <= 127)) {
                // pure sequence
                for (int i = 0; (i < length + 1) && (writeOffset < decompressed.length)
                        && (readOffset < compressed.length); i++) {
                    decompressed[writeOffset++] = compressed[readOffset++];
                }
            } else if ((length <= -0x01) && (length >= -127)) {
                // pattern 2..128 times
                byte pattern = compressed[readOffset++];
                for (int i = 0; (i < -length + 1) && (writeOffset < decompressed.length); i++) {
                    decompressed[writeOffset++] = pattern;
                }
            } else {
                // -128: no operation, the following byte is the next header
            }
        }
    }

}
