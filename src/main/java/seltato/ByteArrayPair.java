/*
 * Holds two byte arrays by reference, with no copying and no checks.
 */
package seltato;

public class ByteArrayPair {

    private byte[] first;

    private byte[] second;

    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }
}
