package meters;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the meter stand-ins: a meter is a device that is not here, so a stand-in plays its side
 * of the protocol on the meter's end of a pseudo-terminal pair made with socat, e.g.
 * {@code socat pty,raw,echo=0,link=/tmp/tty/ttyS0 pty,raw,echo=0,link=/tmp/tty/meter0}; the driver
 * opens the other end. What it sends is computed from the serial it plays and a readings file, one
 * reading a line: {@code yyyy-MM-dd HH:mm value [flag ...]} (flags in hex).
 */
public abstract class SerialMeter extends Thread
{
	protected final String device;
	protected String serial;
	protected final List<Reading> readings = new ArrayList<Reading>();
	protected InputStream in;
	protected OutputStream out;
	private volatile boolean running = true;
	private final CountDownLatch opened = new CountDownLatch(1);

	public static class Reading
	{
		public Calendar date = Calendar.getInstance();
		public String value;
		public int[] flags;

		public int flag(int i)
		{
			return i < flags.length ? flags[i] : 0;
		}

		public String date(String pattern)
		{
			return new SimpleDateFormat(pattern).format(date.getTime());
		}
	}

	protected SerialMeter(String device, String serial, String readingsFile) throws Exception
	{
		super("meter " + device);
		setDaemon(true);
		this.device = device;
		this.serial = serial;
		if (readingsFile == null) return;
		for (String line : Files.readAllLines(Paths.get(readingsFile)))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length < 3 || f[0].startsWith("#")) continue;
			Reading r = new Reading();
			r.date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(f[0] + " " + f[1]));
			r.value = f[2];
			r.flags = new int[f.length - 3];
			for (int i = 3; i < f.length; i++)
				r.flags[i - 3] = Integer.parseInt(f[i], 16);
			readings.add(r);
		}
	}

	/** Starts playing the meter and returns once the device is open. */
	public SerialMeter begin() throws InterruptedException
	{
		start();
		opened.await(10, TimeUnit.SECONDS);
		return this;
	}

	public void run()
	{
		try (FileInputStream fin = new FileInputStream(device); FileOutputStream fout = new FileOutputStream(device))
		{
			in = fin;
			out = fout;
			// bytes sent while no meter was listening are dropped, as a meter that was off would
			while (in.available() > 0)
				in.read();
			opened.countDown();
			while (running)
			{
				if (in.available() > 0)
					received(in.read());
				else
				{
					idle();
					Thread.sleep(2);
				}
			}
		}
		catch (Exception e)
		{
			if (running) e.printStackTrace();
		}
		finally
		{
			opened.countDown();
		}
	}

	/** Stops playing and closes the device. */
	public void close() throws InterruptedException
	{
		running = false;
		join(5000);
	}

	/** One byte from the driver. */
	protected abstract void received(int b) throws Exception;

	/** Called while no byte is waiting. */
	protected void idle() throws Exception
	{
	}

	protected void send(String s) throws IOException
	{
		out.write(s.getBytes("ISO-8859-1"));
		out.flush();
	}

	protected void send(int... bytes) throws IOException
	{
		for (int b : bytes)
			out.write(b);
		out.flush();
	}

	protected static String hex2(int b)
	{
		return String.format("%02X", b & 0xFF);
	}
}
