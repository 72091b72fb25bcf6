package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW decompressor.
 * 
 * <p>
 * Each instance keeps its own decoding state.
 * </p>
 */
public class LzwDecompressor extends TiffDecoder {

    /**
     * Width in pixels.
     */
    private int width;

    /**
     * Height in pixels.
     */
    private int height;

    /**
     * Predictor type.
     */
    private int predictor;

    /**
     * Samples per pixel.
     */
    private int samplesPerPixel;

    /**
     * Code table.
     */
    private byte[][] codeTable;

    /**
     * Next code.
     */
    private int nextCode;

    /**
     * Read position in {@link #input}.
     */
    private int bytePos;

    /**
     * Compressed data being decoded.
     */
    private byte[] input;

    /**
     * Bit buffer for bit/byte manipulation.
     */
    private int bitBuffer;

    /**
     * Number of bits in bitBuffer.
     */
    private int bitCount;

    /**
     * Code size in bits.
     */
    private int codeBits;

    /**
     * Code mask for 9, 10, 11, and 12 bit codes.
     */
    private final int[] codeMasks = { 0x1ff, 0x3ff, 0x7ff, 0xfff };

    /**
     * End code out of byte range.
     */
    private final int endCode = 257;

    /**
     * Creates a decompressor for an image of the given dimensions.
     * 
     * @param width Desired {@link #width}.
     * @param height Desired {@link #height}.
     * @param predictor Desired {@link #predictor}.
     * @param samplesPerPixel Desired {@link #samplesPerPixel}.
     */
    public LzwDecompressor(int width, int height, int predictor, int samplesPerPixel) {
        this.width = width;
        this.height = height;
        this.predictor = predictor;
        this.samplesPerPixel = samplesPerPixel;
    }

    /**
     * Decodes an LZW-compressed byte array onto an {@link OutputStream}.
     * 
     * @param data LZW compressed byte array.
     * @param output OutPutStream receiving the decoded data.
     * @throws IOException if thrown during data exchange on the {@link OutputStream}.
     */
    public void decode(byte[] data, OutputStream output) throws IOException {
        int code;
        int oldCode = 0;

        resetCodeTable();

        this.bytePos = 0;
        this.bitCount = 0;
        this.input = data;

        while ((this.bytePos < data.length) && ((code = readCode()) != this.endCode)) {
            // 256 is the clear code
            if (code == 256) {
                resetCodeTable();

                code = readCode();

                if ((code == this.endCode) || (null == this.codeTable[code])) {
                    break;
                }

                output.write(this.codeTable[code]);
            } else {
                // newer code, not initialization
                if (code < this.nextCode) {
                    // new code, not end code or out-of-table code
                    byte[] arrayToWrite = this.codeTable[code];
                    output.write(arrayToWrite);

                    byte[] oldArray = this.codeTable[oldCode];
                    byte[] newArray = new byte[oldArray.length + 1];

                    System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
                    newArray[oldArray.length] = arrayToWrite[0];

                    if (this.nextCode < this.codeTable.length) {
                        this.codeTable[this.nextCode++] = newArray;
                    }
                } else {
                    byte[] oldArray = this.codeTable[oldCode];
                    byte[] newArray = new byte[oldArray.length + 1];
                    System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
                    newArray[oldArray.length] = oldArray[0];
                    output.write(newArray);

                    if (this.nextCode < this.codeTable.length) {
                        this.codeTable[this.nextCode++] = newArray;
                    }
                }

                widenCodes();
            }
            oldCode = code;
        }
    }

    /**
     * Decompresses a (TIFF) LZW-compressed byte array. The resulting byte array is predefined; decoded data beyond its length
     * is dropped. Additionally the horizontal differencing predictor (type 2) is undone.
     * 
     * @param compressed Byte array storing the LZW-compressed data.
     * @param decompressed Byte array storing the decompressed data
     */
    public void decompress(byte[] compressed, byte[] decompressed) {
        if ((null == compressed) || (null == decompressed)) {
            return;
        }

        ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream(decompressed.length);
        try {
            decode(compressed, decompressedStream);
        } catch (IOException e) {
            Logger.logException(e, "error decoding lzw compressed data: " + e.getMessage());
            return;
        }

        byte[] decompressedTemp = decompressedStream.toByteArray();
        System.arraycopy(decompressedTemp, 0, decompressed, 0, Math.min(decompressedTemp.length, decompressed.length));

        if (2 == this.predictor) {
            for (int i = 0; i < this.height; i++) {
                int offset = this.samplesPerPixel * (i * this.width + 1);
                for (int j = this.samplesPerPixel; j < this.width * this.samplesPerPixel; j++) {
                    // add the corresponding sample of the preceding pixel in the row
                    decompressed[offset] += decompressed[offset - this.samplesPerPixel];
                    offset++;
                }
            }
        }

    }

    /**
     * Initializes the {@link #codeTable} with the 256 single-byte entries and resets the code size to 9 bits.
     */
    private final void resetCodeTable() {
        this.codeTable = new byte[4096][];

        for (int i = 0; i < 256; ++i) {
            this.codeTable[i] = new byte[1];
            this.codeTable[i][0] = (byte) i;
        }

        this.nextCode = 258;
        this.codeBits = 9;
    }

    /**
     * Reads the next code of {@link #codeBits} bits from the input.
     * 
     * @return The next code, or the end code if the input is exhausted.
     */
    private final int readCode() {
        int code;

        try {
            this.bitBuffer = (this.bitBuffer << 8) | (this.input[this.bytePos++] & 0xff);
            this.bitCount += 8;

            if (this.bitCount < this.codeBits) {
                this.bitBuffer = (this.bitBuffer << 8) | (this.input[this.bytePos++] & 0xff);
                this.bitCount += 8;
            }

            code = (this.bitBuffer >> (this.bitCount - this.codeBits)) & this.codeMasks[this.codeBits - 9];
            this.bitCount -= this.codeBits;
        } catch (ArrayIndexOutOfBoundsException e) {
            code = this.endCode;
        }

        return code;
    }

    /**
     * Widen code size based on {@link #nextCode} to fit into certain boundaries.
     */
    private final void widenCodes() {
        if (this.nextCode == this.codeMasks[0]) {
            this.codeBits = 10;
        } else if (this.nextCode == this.codeMasks[1]) {
            this.codeBits = 11;
        } else if (this.nextCode == this.codeMasks[2]) {
            this.codeBits = 12;
        }
    }

}
