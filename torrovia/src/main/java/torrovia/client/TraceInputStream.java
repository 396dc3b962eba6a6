/*
 * Input stream wrapper that copies every byte read into commTrace, so received serial data can be
 * logged.
 */
package torrovia.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TraceInputStream extends FilterInputStream
{
	public OutputStream commTrace;

	public TraceInputStream(InputStream in, OutputStream commTrace)
	{
		super(in);
		this.commTrace = commTrace;
	}

	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	public int read() throws IOException
	{
		int rv = super.read();
		// -1 marks end of stream and is not copied.
		if( rv > -1 )
		{
			commTrace.write(rv);
		}
		return rv;
	}

	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException
	{
		// This calls in.read directly. super.read(b) would call the overridden read(b, off, len)
		// and copy the bytes twice.
		int rv = in.read(b);
		if( rv > 0 )
		{
			commTrace.write(b,0, rv);
		}
		return rv;
	}

	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Only the rv bytes actually read, starting at off, are copied.
		int rv = super.read(b, off, len);
		if( rv > 0 )
		{
			commTrace.write(b,off, rv);
		}
		return rv;
	}

}
