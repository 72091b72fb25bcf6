/*
 * Copies bytes from one stream to another, either until the input ends or up to a given count, and
 * reads single lines from a byte stream. The two-argument copy reads until the input ends, while
 * the counted copy hands off to copyLimited with errorOnEOF set. readLine reads one byte at a time
 * and ends a line at LF, CR, CR LF or end of stream. After a lone CR it relies on mark/reset, so
 * that case needs an input stream that supports mark.
 */
package seltato;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
	public static long copy(final InputStream i, final OutputStream o) throws IOException
	{
		final byte[] buffer = new byte[0x2728];

		long bytecount = 0;
		int bytes;

		// read returns -1 only at end of stream; a read of zero bytes just loops again.
		while ((bytes = i.read(buffer)) >= 0)
		{
			o.write(buffer, 0, bytes);
			bytecount += bytes;
		}

		return bytecount;
	}

	public static long copy(final InputStream i, final OutputStream o,
	                        final long expectedlen) throws IOException
	{
		return copyLimited(i, o, expectedlen, true);
	}

	public static long copyLimited(final InputStream i, final OutputStream o,
	                               final long expectedlen, final boolean errorOnEOF)
	throws IOException
	{
		final byte[] buffer = new byte[0x2728];
		long remaining = expectedlen;
		long bytecount = 0;
		int bytes;

		// Math.min keeps each read within the remaining count, so no byte past expectedlen is
		// consumed; an expectedlen of zero or less copies nothing and returns 0.
		while (remaining > 0 && (bytes = i.read(buffer, 0, (int) Math.min(remaining, buffer.length))) >= 0)
		{
			o.write(buffer, 0, bytes);
			remaining -= bytes;
			bytecount += bytes;
		}

		// A positive remaining count means the input ended early; without errorOnEOF the partial
		// count is returned, or -1 if nothing was copied.
		if (0 < remaining)
		{
			if (errorOnEOF)
				throw new IOException("expected bytecount: " + expectedlen + ", read: " + (expectedlen - remaining));
			if (0 < bytecount) return bytecount;
			return -1L;
		}

		return bytecount;
	}

	public static String readLine(final InputStream i)
	throws IOException
	{
		return readLine(i, false, false);
	}

	public static String readLine(final InputStream i, final boolean storeEOL, final boolean throwEOH)
	throws IOException, EOFException
	{
		byte[] work = new byte[0x2710];

		boolean endOfHeader = false;
		int count = 0;
		int one_byte;

		loop: while (true)
		{
			one_byte = i.read();

			if (0 > one_byte)
			{
				endOfHeader = true;
				break loop;
			}

			switch ((byte) one_byte)
			{
				case '\r':
				{
					if (storeEOL)
					{
						work[count++] = (byte) one_byte;
					}

					// If the byte after the CR is not LF, reset pushes it back so it starts the
					// next line; a stream that cannot reset turns this into an IOException.
					i.mark(1);

					if (0x0a == (one_byte = i.read()))
					{
						if (storeEOL)
						{
							work[count++] = (byte) one_byte;
						}
					}
					else if (0 > one_byte)
					{
						endOfHeader = true;
					}
					else
					{
						try
						{
							i.reset();
						}
						catch (final Exception x)
						{
							throw new IOException("No <LF> after <CR>");
						}
					}

					break loop;
				}

				case '\n':
				{
					if (storeEOL)
					{
						work[count++] = (byte) one_byte;
					}

					break loop;
				}

				default:
				{
					work[count++] = (byte) one_byte;

					// The buffer grows fivefold when it has no room left for a CR LF after this byte,
					// e.g. from 0x2710 to 5 * 0x2710 bytes.
					if (count + 1 >= work.length)
					{
						final byte tmp[] = new byte[5 * work.length];
						System.arraycopy(work, 0, tmp, 0, work.length);
						work = tmp;
					}

					break;
				}
			}
		}

		// Null only when the stream ended before any byte was stored; an empty line still returns
		// "".
		if ((0 == count) && endOfHeader)
		{
			return null;
		}

		final byte ret[] = new byte[count];
		System.arraycopy(work, 0, ret, 0, count);
		String retStr = new String(ret, "ISO-8859-1");

		// A line ended by end of stream rather than a line break is delivered inside the
		// EOFException message when throwEOH is set.
		if (endOfHeader && throwEOH)
			throw new EOFException(retStr);
		return retStr;
	}
}
