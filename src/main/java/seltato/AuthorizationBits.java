/*
 * Stores a big-endian bit field of authorization rights and reads or writes single bits in it by
 * offset from the least significant end.
 */
package seltato;

public abstract class AuthorizationBits {

    private AuthorizationTemplate template;

    private byte[] bits;

    protected AuthorizationBits(AuthorizationTemplate template, byte[] initValue) {
        this.template = template;
        bits = initValue;
    }

    /**
     * Always installs five zero bytes, whatever length the array had before.
     */
    public void clear() {
        bits = new byte[5];
    }

    /**
     * The byte index counts from the end of the array, so in a five-byte array offset 9 reads byte
     * 3, bit 1.
     */
    protected boolean getBit(int offset) {
        int requestedByte = bits.length - 1 - (offset / 8);
        int requestedBit = offset % 8;

        return (bits[requestedByte] & (0x01 << requestedBit)) > 0;
    }

    protected void setBit(int offset, boolean newValue) {

        int requestedByte = bits.length - 1 - (offset / 8);
        int requestedBit = offset % 8;

        if (newValue == true) {
            bits[requestedByte] |= (0x01 << requestedBit);
        } else {
            // Clears the bit by ANDing with its inverted mask, e.g. bit 2 gives 0xFB.
            bits[requestedByte] &= ((0xFF) ^ (0x01 << (requestedBit)));
        }
    }

    /**
     * Returns the live array, so later setBit calls also show up in results fetched earlier.
     */
    public byte[] getBytes() {
        return bits;
    }
}
