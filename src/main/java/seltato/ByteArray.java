package seltato;

import java.io.Serializable;

/**
 * a wrapper class for byte[] arrays to support the insertion into Java collection objects, does not do any array copying,
 * equality and compare by value
 */
public class ByteArray implements Serializable {
	
	private static final long serialVersionUID = 100021L;

    private byte[] bytes;
    

    /**
     * @see #ByteArray(byte[])
     */
    protected ByteArray() {
    }
    
    /**
     * Creates new {@link ByteArray}. Please note, the byte-array passed is acquired by reference, hence further manipulations
     * result in changes of the underlying byte-array managed by an instance of this class!
     * 
     * @param buffer Byte-buffer, whose elements are intended to be sorted into a collection.
     * @throws NullPointerException if {@code buffer} is {@code null}.
     */
    public ByteArray(final byte[] buffer) {
        if (null == buffer) {
            throw new NullPointerException("ByteArray\'s buffer is null.");
        } else {
            this.bytes = buffer;
        }
    }

    public byte[] getBytes() {
        return this.bytes;
    }
    
    public void setBytes(final byte[] buffer) {
        this.bytes = buffer;
    }

    @Override
    public int hashCode() {
        if (null == this.bytes) {
            return 0;
        } else {
            int hash = 0;
            for (int i = 0; i < this.bytes.length; i++) {
                hash ^= (this.bytes[i] & 0xFF) << ((i % 4) << 3);
            }
            return hash;
        }
    }

    /**
     * {@code (obj instanceof ByteArray) && (this.bytes[0] == obj.bytes[0]) && ... && (this.bytes[n-1] == obj.bytes[n-1])}
     */
    @Override
    public boolean equals(final Object o) {
        if (null == o) {
            return false;
        } else if (!(o instanceof ByteArray)) {
            return false;
        } else {
            return ByteArray.bytesEqual(this.bytes, ((ByteArray) o).bytes);
        }
    }
    
    /**
     * Compares two byte arrays element by element.
     * 
     * @param array1  the first byte array.
     * @param array2  the second byte array.
     * @return true if the two arrays are equal
     */
    public static boolean bytesEqual(byte[] array1, byte[] array2) {
        if (array1 == null && array2 == null) {
            return true;
        }
        if (array1 == null || array2 == null) {
            return false;
        }
        int len = array1.length;
        if (len != array2.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The unsigned byte values in the arrays are compared from the left; the first differing value decides the order.
     */
    public int compareTo(final Object o) {
        if (o == null) {
            return 1; // null pointer less than anything else
        }
        ByteArray b = (ByteArray) o;
        int len1 = this.bytes.length;
        int len2 = b.bytes.length;
        int lim = Math.min(len1, len2);
        for (int k = 0; k < lim; k++) {
            int b1 = this.bytes[k] & 0xFF;
            int b2 = b.bytes[k] & 0xFF;
            if (b1 > b2) {
                return 1;
            } else if (b2 > b1) {
                return -1;
            }
        }
        // longer array is larger than shorter array
        if (len1 > len2) {
            return 1;
        } else if (len2 > len1) {
            return -1;
        } else {
            return 0;
        }
    }
    
} // end class
