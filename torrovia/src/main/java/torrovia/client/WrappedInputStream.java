/*
 * Presents several input streams as one, reading them in array order and copying every byte it
 * delivers to an optional trace stream.
 */
package torrovia.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WrappedInputStream extends FilterInputStream {
	private int status = 0;
	public OutputStream commTrace;
	public InputStream streams[];
	/**
	 * The array must hold at least one stream, and the first one is read first.
	 */
	public WrappedInputStream(InputStream[] streams, OutputStream commTrace) {
		super(streams[0]);
		this.streams = streams;
		status = 0;
		this.commTrace = commTrace;
	}
	/**
	 * Closes the current stream and moves to the next. It returns false once the last stream is
	 * reached, so that stream keeps reporting its own end.
	 */
	private boolean handleStreamEnd() {
		if (status < streams.length - 1) {
			try {
				in.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			status++;
			in = streams[status];
			return true;
		} else
			return false;
	}
	public int available() throws IOException {
		int rv = in.available();
		// A count of zero is treated as the end of the current stream, so the next one is tried.
		if (rv == 0 && handleStreamEnd())
			return available();
		else
			return rv;
	}
	public int read() throws IOException {
		int rv = in.read();
		if (rv < 0 && handleStreamEnd())
			return read();
		else {
			if (commTrace != null && rv > -1)
				commTrace.write(rv);
			return rv;
		}
	}
	public int read(byte[] b) throws IOException {
		int rv = in.read(b);
		// A count below one, including the zero returned for an empty buffer, moves on to the next
		// stream; only bytes actually read are traced.
		if (rv < 1 && handleStreamEnd())
			return read(b);
		else {
			if (commTrace != null && rv > 0)
				commTrace.write(b, 0, rv);
			return rv;
		}
	}
	public int read(byte[] b, int off, int len) throws IOException {
		int rv = in.read(b, off, len);
		if (rv < 1 && handleStreamEnd())
			return read(b, off, len);
		else {
			if (commTrace != null && rv > 0)
				commTrace.write(b, off, rv);
			return rv;
		}
	}
}
