package seltato;

import java.io.IOException;
import java.io.InputStream;

/**
* Object behaving like a {@link java.io.InputStream},
* delegating all methods, but counting the number of bytes marked as read.
*/
public class CountingInputStream extends InputStream {

    //  Attributes

    private InputStream stream;
    private long count;
    private long markCount;


    //  Constructors

    /**
    * Constructor
    *
    * @param   stream    the input stream to count
    */
    public CountingInputStream (InputStream stream) {
        count = 0;
        markCount = 0;
        this.stream = stream;
    }



    //  Overriding methods of InputStream


    /**
    * Read a single byte.
    * @return the next byte of data, or -1 if the end of the
    *         stream is reached
    * @exception IOException if an I/O error occurs
    */
    @Override
    public int read() throws IOException {

        int i = stream.read();
        if (i >= 0) count++;
        return i;
    } // read


    /**
     * Reads some number of bytes from the input stream and 
     * stores them into the buffer array <code>bytes</code>. 
     * The number of bytes actually read is returned as an
     * integer.
     * @param     bytes   the buffer into which the data is read.
     * @return    the total number of bytes read into the buffer, or
     *            <code>-1</code> if there is no more data because the end of
     *            the stream has been reached.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public int read(byte[] bytes) throws IOException {

        int i = stream.read (bytes);
        if (i >= 0) count += i;
        return i;
    }

    /**
     * Reads up to <code>length</code> bytes of data from the
     * input stream into an array of bytes.
     * The number of bytes actually read is returned as an
     * integer.
     * @param     bytes     the buffer into which the data is read.
     * @param     offset   the start offset in array <code>bytes</code>
     *                   at which the data is written.
     * @param     length   the maximum number of bytes to read.
     * @return    the total number of bytes read into the buffer, or
     *            <code>-1</code> if there is no more data because the end of
     *            the stream has been reached.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {

        int i = stream.read (bytes, offset, length);
        if (i >= 0) count += i;
        return i;
    } // read


    /**
    * skip the given number of bytes
    * @param   n  the number of bytes to skip
    * @return the amount actually skipped
    * @exception IOException if an I/O error occurs
    */
    @Override
    public long skip (long n) throws IOException {
        long i = stream.skip (n); count += i;
        return i;
    } // skip



    /**
     * Marks the current position in this input stream and remembers
     * the current count.
     *
     * @param   readlimit   the maximum limit of bytes that can be read before
     *                      the mark position becomes invalid.
     */
    @Override
    public synchronized void mark (int readlimit) {
        markCount = count;
        stream.mark (readlimit);
    } // mark


    /**
     * Repositions this stream to the position at the time the 
     * <code>mark</code> method was last called and restores the count.
     *
     * @exception  IOException  if this stream has not been marked or if the
     *               mark has been invalidated.
     */
    @Override
    public synchronized void reset() throws IOException {

        stream.reset (); count = markCount;
    } // reset


    /**
     * Closes the stream counted.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void close () throws IOException {
        stream.close ();
    } // close



    //  Access methods


    /**
    * @return the number of bytes marked as read
    */
    public long getCount () { return count; }

} // CountingInputStream
