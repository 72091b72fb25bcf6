package seltato;

import java.util.Vector;

/**
 * Represents the random number generator of the smartcard.
 * Reads the random numbers from the card in chains of the buffer size as the method next(X)
 * is called and returns X bits.
 */
public final class RandomFromSmartCard extends SecureRandomBase {

    private byte[] buffer;

    private byte[] seed;

    private SmartCard card;

    // the following is never > the user's card buffer size
    // - hence int
    private int bufferPos = -1;

    private int seedPos = 0;

    private int totalBytes = 0;

    private boolean seeded = false;

    // random byte arrays read from the card
    private Vector buffers = new Vector();

    private boolean debug = false;

    // calls back to tell the user how far we are
    private CardIdentity progressListener;

    public RandomFromSmartCard(byte[] seed, SmartCard card, CardIdentity statusListener) {
        this.card = card;
        this.progressListener = statusListener;
        this.seed = seed;

        // Starting at the buffer size makes the first next() call fetch a fresh buffer.
        bufferPos = card.getBufferSize();
    }

    @Override
    protected int next(int bits) {
        if (debug)
            System.out.println("smart card random called with " + bits);

        // Whole bytes are read and the result is cut to the bits asked for. Random asks for at
        // most 32 bits, so at most four bytes are packed into result.
        int byteCount = (bits + 7) / 8;
        int buffSize = card.getBufferSize();

        int result = 0;
        int offset = 0;

        for (totalBytes += byteCount; byteCount > 0; byteCount--) {
            if (bufferPos >= buffSize) {
                try {
                    // With a seed, card buffers and seed slices alternate: a card read sets
                    // seeded, and the next refill takes the next buffSize bytes of the seed. Once
                    // fewer than buffSize seed bytes remain, only the card is used.
                    if (seeded && (seed.length >= seedPos + buffSize)) {
                        // use first X bytes of seed
                        buffer = new byte[buffSize];
                        System.arraycopy(seed, seedPos, buffer, 0, buffSize);
                        seedPos += buffSize;
                        seeded = false;
                    } else {
                        // get from card
                        buffer = card.readRandom(buffSize);
                        // Every buffer read from the card is kept in buffers, but seed slices are
                        // not.
                        buffers.addElement(buffer);
                        if (null != seed) {  // next time use seed
                            seeded = true;
                        }
                    }
                    // Progress approaches 100 without reaching it. After 2000 bytes, 100*(1-e^-1)
                    // gives 63.
                    int percent = (int) (100 * (1 - Math.exp(
                            (-0.0005) * totalBytes)));
                    if (progressListener != null)
                        progressListener.setProgress(percent);
                    if (debug)
                        System.out.println("buffer = " + HexUtil.toHex(buffer));
                } catch (Exception e) {
                    Logger.logException(e);
                    // next() cannot throw checked exceptions, so a card failure surfaces as an
                    // Error.
                    throw new Error(e.toString());
                }

                bufferPos = 0;
            }

            // Bytes are packed little-endian, so the first byte read ends up in bits 0 to 7.
            result = result | ((buffer[bufferPos] & 0x000000FF) << (8 * offset));

            bufferPos++;
            offset++;
        }

        if (debug)
            System.out.println("number of random bytes from smart card = " +
                    totalBytes);

        return bits < 32 ? result & ((1 << bits) - 1) : result;
    }
}
