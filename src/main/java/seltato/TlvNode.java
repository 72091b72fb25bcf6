/*
 * Splits a byte array into one tag-length-value element plus whatever bytes follow it, and encodes
 * an element back to bytes. Callers walk a sequence by building a new node from each getRemainder
 * result until that result is null. The value and remainder are copied out of the input array.
 * encode writes only the tag, length and value, never the remainder.
 */
package seltato;

import java.io.ByteArrayOutputStream;

public class TlvNode {

    private int tag;

    private byte[] value;

    private byte[] remainder;

    /**
     * Nodes built this way have no remainder.
     */
    public TlvNode(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
        remainder = null;
    }

    public TlvNode(byte[] tlvTriple) {
        int valueStartPos;
        int valueLength = 0;
        int lengthLength;
        int lengthLengthFlag;

        if (tlvTriple.length < 2) {
            throw new IllegalArgumentException("TLV data is too short.");
        }

        int tempTag = tlvTriple[0] & 0xFF;
        // A first byte of 5F, 7F or 9F starts a two-byte tag, e.g. 7F 21 gives 0x7F21; any other
        // byte is the whole tag.
        if (0x5F == tempTag || 0x7F == tempTag || 0x9F == tempTag) {
            tag = (tempTag << 8) | (tlvTriple[1] & 0xFF);
            valueStartPos = 2;
        } else {
            tag = tempTag;
            valueStartPos = 1;
        }

        if (valueStartPos >= tlvTriple.length) {
            throw new IllegalArgumentException("TLV length field is missing.");
        }

        lengthLengthFlag = tlvTriple[valueStartPos];
        valueStartPos++;
        // With bit 7 set, the low seven bits give the count of length bytes; e.g. 82 01 2C means
        // two bytes and a length of 0x012C = 300.
        if (0 < (lengthLengthFlag & 0x80)) {
            lengthLength = lengthLengthFlag & 0x7F;
            if (lengthLength > 4
                    || lengthLength > tlvTriple.length - valueStartPos) {
                throw new IllegalArgumentException(
                        "TLV length field is invalid.");
            }
            valueStartPos += lengthLength;
            // i = 0 reads the last length byte as the least significant one, so the length bytes
            // are taken big-endian.
            for (int i = 0; i < lengthLength; i++) {
                valueLength |= (tlvTriple[valueStartPos - 1 - i] & 0xFF) << (8 * i);
            }
        } else {
            // Bit 7 is clear here, so the short form gives a length from 0 to 127.
            valueLength = lengthLengthFlag;
        }

        // Four length bytes can overflow into a negative int, and this check rejects that case
        // too.
        if (valueLength < 0 || valueLength > tlvTriple.length - valueStartPos) {
            throw new IllegalArgumentException(
                    "TLV value length exceeds the available data.");
        }

        int remainderLength = tlvTriple.length - valueStartPos - valueLength;
        value = new byte[valueLength];
        System.arraycopy(tlvTriple, valueStartPos, value, 0, valueLength);
        // remainder stays null when the element ends the input, and callers use that as the end
        // marker.
        if (0 < remainderLength) {
            remainder = new byte[remainderLength];
            System.arraycopy(tlvTriple, valueStartPos + valueLength, remainder,
                    0, remainderLength);
        }
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Builds a constructed element by concatenation; encode then computes the length from the
     * combined value.
     */
    public void appendValue(byte[] newValue) {
        byte[] temp = new byte[value.length + newValue.length];
        System.arraycopy(value, 0, temp, 0, value.length);
        System.arraycopy(newValue, 0, temp, value.length, newValue.length);
        value = temp;
    }

    public byte[] encode() {
        int encodedLength = value.length;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // For a two-byte tag the high byte is written first. Single-byte tags have nothing above
        // bit 7, so only one tag byte goes out.
        int i = tag >> 8;
        if (0 < i) {
            os.write(i);
        }

        os.write(tag & 0xFF);
        // Lengths above 0x7F use the 81 form, e.g. 200 gives 81 C8, and lengths above 0xFF the 82
        // form, e.g. 300 gives 82 01 2C. Lengths above 0xFFFF are rejected.
        if (0 < (encodedLength >> 8)) {
            if (0 < ((encodedLength >> 16))) {
                throw new IllegalArgumentException(
                        "Length > FFFFh not supported in CV certificates.");
            }
            os.write(0x82);
            os.write(encodedLength >> 8);
            os.write(encodedLength & 0xFF);
        } else {
            if (encodedLength > 0x7F) {
                os.write(0x81);
            }
            os.write(encodedLength);
        }

        os.write(value, 0, value.length);
        return os.toByteArray();
    }

    public byte[] getRemainder() {
        return remainder;
    }
}
