/*
 * Writes each chunk to the first stream and then to the second, flushing each at once so both show
 * the bytes immediately; if the first stream fails, the second gets nothing.
 */
package centrosistemi.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes and flushes every byte to both streams.
 */
public class CSDoubleStream extends OutputStream
{
	private OutputStream first, second;

	public CSDoubleStream(OutputStream first, OutputStream second)
	{
		this.first = first;
		this.second = second;
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		first.write(b, off, len);
		first.flush();
		second.write(b, off, len);
		second.flush();
	}
}
