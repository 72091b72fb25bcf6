/*
 * Tests TiffDecoder against ImageIO's own TIFF writer and reader, and against hand-built TIFF
 * bytes. writeTiff makes five pages with different compression, predictor and image type, in each
 * byte order, and every decoded page must hold the samples ImageIO reads. The hand-built files
 * check strip offsets packed as two SHORTs inside an entry, values stored inline, and JPEG tables
 * stored at offsets. LzwDecompressor is run over two strips one after another, and a file without
 * an II or MM header is refused.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiffDecoderTest {

    // compression type of ImageIO's TIFF writer (null: none), predictor, image type
    private static final Object[][] PAGES = {
        { null, 1, BufferedImage.TYPE_BYTE_GRAY },
        { "LZW", 2, BufferedImage.TYPE_3BYTE_BGR },
        { "PackBits", 1, BufferedImage.TYPE_3BYTE_BGR },
        { "Deflate", 2, BufferedImage.TYPE_BYTE_GRAY },
        { "ZLib", 1, BufferedImage.TYPE_3BYTE_BGR },
    };

    @Test
    void pagesDecodeToTheSamplesImageIoReads(@TempDir Path dir) throws Exception {
        for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
            byte[] tiff = writeTiff(order);
            // The first byte shows that the ByteOrder stream metadata in writeTiff took effect.
            assertEquals(order == ByteOrder.BIG_ENDIAN ? 'M' : 'I', tiff[0]);
            // Intel from a file (strips read when asked for), Motorola from memory (strips copied)
            File file = dir.resolve("pages.tif").toFile();
            Files.write(file.toPath(), tiff);
            try (SeekableInput input = order == ByteOrder.LITTLE_ENDIAN ? new SeekableInput(file) : new SeekableInput(tiff)) {
                TiffDecoder decoder = new TiffDecoder();
                decoder.decode(input);
                List<ImageData> pages = decoder.getDocument().getPages();
                ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
                reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
                assertEquals(PAGES.length, pages.size());
                for (int i = 0; i < PAGES.length; i++) {
                    Raster expected = reader.read(i).getRaster();
                    // getPixels lists every band of each pixel, row by row; the decoder's bytes
                    // are widened unsigned before comparison.
                    int[] want = expected.getPixels(0, 0, expected.getWidth(), expected.getHeight(), (int[]) null);
                    byte[] samples = pages.get(i).getSamples();
                    int[] got = new int[samples.length];
                    for (int j = 0; j < got.length; j++) {
                        got[j] = samples[j] & 0xFF;
                    }
                    assertArrayEquals(want, got, order + " page " + i);
                }
            }
        }
    }

    @Test
    void shortStripTagsPackedInTheEntryGiveBothStrips() throws Exception {
        for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
            // 1x4 gray 8 bit, uncompressed, strips of three rows and of one; offsets and byte counts are SHORT x2
            ByteBuffer b = ByteBuffer.allocate(102).order(order);
            // put(b.get(0)) repeats the order letter; 42 follows, and the first IFD starts at
            // offset 8.
            b.put((byte) (order == ByteOrder.BIG_ENDIAN ? 'M' : 'I')).put(b.get(0)).putShort((short) 42).putInt(8);
            // Seven entries of 12 bytes from offset 10 end at 94; the next-IFD zero fills 94 to
            // 97, so the pixels start at 98. Strip 1 is rows 0 to 2 at 98, and strip 2 is row 3 at
            // 101.
            b.putShort((short) 7);
            int[][] tags = { { 256, 1, 1 }, { 257, 1, 4 }, { 258, 1, 8 }, { 259, 1, 1 }, { 273, 2, 98, 101 }, { 278, 1, 3 },
                { 279, 2, 3, 1 } };
            for (int[] t : tags) {
                // Type 3 is SHORT; the 4-byte value field holds one or two shorts, padded with
                // zero.
                b.putShort((short) t[0]).putShort((short) 3).putInt(t[1]).putShort((short) t[2]).putShort((short) (t[1] == 2 ? t[3] : 0));
            }
            b.putInt(0);
            // In a 1x4 gray image each sample is one byte, so both strips together must give these
            // four bytes.
            byte[] expected = { 17, 34, 51, 68 };
            b.put(expected);
            TiffDecoder decoder = new TiffDecoder();
            decoder.decode(new SeekableInput(b.array()));
            assertArrayEquals(expected, decoder.getDocument().getPages().get(0).getSamples(), order.toString());
        }
    }

    @Test
    void valuesInTheEntryAndJpegTablesAtOffsetsAreRead() throws Exception {
        for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
            // tags alone: JPEG stream at 74, one quantization table at 80, DC table counts at 144; BYTE x3 in the entry
            ByteBuffer b = ByteBuffer.allocate(160).order(order);
            // Five entries end at 70 and the next-IFD zero ends at 74. The 6-byte JPEG stream
            // follows, then the 64-byte table at 80 to 143 and 16 bytes at 144 to 159.
            b.put((byte) (order == ByteOrder.BIG_ENDIAN ? 'M' : 'I')).put(b.get(0)).putShort((short) 42).putInt(8).putShort((short) 5);
            b.putShort((short) 513).putShort((short) 4).putInt(1).putInt(74);
            b.putShort((short) 514).putShort((short) 4).putInt(1).putInt(6);
            b.putShort((short) 519).putShort((short) 4).putInt(1).putInt(80);
            b.putShort((short) 520).putShort((short) 4).putInt(1).putInt(144);
            // Type 1 is BYTE; three bytes fit in the value field, padded by a fourth.
            b.putShort((short) 50706).putShort((short) 1).putInt(3).put(new byte[] { 1, 4, 9, 0 });
            b.putInt(0).put(new byte[] { -1, -40, 1, 2, -1, -39 });
            int[] table = new int[64];
            for (int i = 0; i < 64; i++) {
                // Table values 0 to 63, kept in both the file and the expected array.
                b.put((byte) (table[i] = i));
            }
            TiffDecoder decoder = new TiffDecoder();
            decoder.decode(new SeekableInput(b.array()));
            Ifd ifd = decoder.getDocument().getPages().get(0).getIfd();
            assertArrayEquals(new int[] { 255, 216, 1, 2, 255, 217 }, ifd.getTag(36010).getIntValues(), order.toString());
            assertArrayEquals(table, ifd.getTag(519).getIntValues(), order.toString());
            // The 16 counts at 144 are the zeros allocate leaves there.
            assertArrayEquals(new int[16], ifd.getTag(520).getIntValues(), order.toString());
            assertArrayEquals(new int[] { 1, 4, 9 }, ifd.getTag(50706).getIntValues(), order.toString());
        }
    }

    @Test
    void aSecondLzwStripDecodesWhole() {
        // LZW, 9 bit codes: clear, 'A', 'B', 'C', end (45 bits, the last byte not used up), then a strip with 'D', 'E', 'F'
        LzwDecompressor lzw = new LzwDecompressor(3, 1, 1, 1);
        byte[] row = new byte[3];
        // The same row array is reused, so the check below passes only if the second strip
        // overwrites all three bytes.
        lzw.decompress(new byte[] { -128, 16, 72, 68, 56, 8 }, row);
        lzw.decompress(new byte[] { -128, 17, 8, -92, 104, 8 }, row);
        assertArrayEquals("DEF".getBytes(), row);
    }

    @Test
    void fileWithoutIiOrMmIsRefused() {
        // Neither II nor MM at the start.
        assertThrows(SeltaToException.class, () -> new TiffDecoder().decode(new SeekableInput("GIF89a\0\0\0\0".getBytes())));
    }

    private static byte[] writeTiff(ByteOrder order) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            IIOMetadata stream = writer.getDefaultStreamMetadata(null);
            IIOMetadataNode root = new IIOMetadataNode(stream.getNativeMetadataFormatName());
            IIOMetadataNode byteOrder = new IIOMetadataNode("ByteOrder");
            // ByteOrder.toString gives LITTLE_ENDIAN or BIG_ENDIAN, set as the native stream
            // metadata's ByteOrder value.
            byteOrder.setAttribute("value", order.toString());
            root.appendChild(byteOrder);
            stream.setFromTree(stream.getNativeMetadataFormatName(), root);
            writer.prepareWriteSequence(stream);
            // A fixed seed makes the noise the same on every run and in both byte orders.
            Random random = new Random(17);
            for (Object[] page : PAGES) {
                // left half noise (fills the LZW table), right half a gradient (runs, predictor)
                BufferedImage image = new BufferedImage(120, 30, (Integer) page[2]);
                for (int y = 0; y < 30; y++) {
                    for (int x = 0; x < 120; x++) {
                        image.setRGB(x, y, x < 60 ? random.nextInt() : (x * 2 + y) * 0x010305);
                    }
                }
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (page[0] != null) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionType((String) page[0]);
                }
                // Image metadata starts from the writer's defaults for this image type and
                // compression; RowsPerStrip 13 splits the 30 rows into strips of 13, 13 and 4.
                TIFFDirectory ifd = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
                BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
                ifd.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), 13));
                ifd.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_PREDICTOR), (Integer) page[1]));
                writer.writeToSequence(new IIOImage(image, null, ifd.getAsMetadata()), param);
            }
            // The sequence is ended before the stream closes, so the bytes returned are complete.
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }
}
