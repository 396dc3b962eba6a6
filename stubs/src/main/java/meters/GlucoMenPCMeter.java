package meters;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the GlucoMen PC meter, a device that is not here (see {@link SerialMeter}). Usage:
 * {@code GlucoMenPCMeter <device> <serial> <readings file> <delay ms>}: after the delay, like a
 * user pressing the meter's button, it sends its memory once and stops: a 7-byte record holding
 * the serial (a number up to 16777215) in bytes 3-5, then one 7-byte record per reading, newest
 * first, bytes 2-5 low byte first: bits 0-9 value, 10 deleted, 11 control, 12-15 month, 16-21
 * minute, 22-26 day, 27-31 hour (no year). Flags of a reading: 01 deleted, 02 control.
 */
public class GlucoMenPCMeter extends SerialMeter
{
	final long sendAt;
	boolean sent;

	public GlucoMenPCMeter(String device, String serial, String readingsFile, long delay) throws Exception
	{
		super(device, serial, readingsFile);
		sendAt = System.currentTimeMillis() + delay;
	}

	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("dump"))
			dumpTo(args[1], args[2], args[3]);
		else
			new GlucoMenPCMeter(args[0], args[1], args[2], Long.parseLong(args[3])).begin().join();
	}

	protected void received(int b)
	{
	}

	protected void idle() throws Exception
	{
		if (sent || System.currentTimeMillis() < sendAt) return;
		sent = true;
		dump(out);
	}

	/** The memory as the meter sends it. */
	public void dump(OutputStream os) throws Exception
	{
		long s = Long.parseLong(serial);
		os.write(new byte[] {0, 0, 0, (byte) s, (byte) (s >> 8), (byte) (s >> 16), 0});
		List<Reading> newestFirst = new ArrayList<Reading>(readings);
		newestFirst.sort(Comparator.comparing((Reading r) -> r.date).reversed());
		for (Reading r : newestFirst)
		{
			Calendar d = r.date;
			long v = Integer.parseInt(r.value) | (r.flag(0) & 1L) << 10 | (r.flag(0) >> 1 & 1L) << 11
					| (long) (d.get(Calendar.MONTH) + 1) << 12 | (long) d.get(Calendar.MINUTE) << 16
					| (long) d.get(Calendar.DAY_OF_MONTH) << 22 | (long) d.get(Calendar.HOUR_OF_DAY) << 27;
			os.write(new byte[] {0, 0, (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24), 0});
		}
		os.flush();
	}

	/** {@code GlucoMenPCMeter dump <serial> <readings file> <file>}: writes the memory into a file. */
	public static void dumpTo(String serial, String readingsFile, String file) throws Exception
	{
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			new GlucoMenPCMeter(null, serial, readingsFile, 0).dump(fos);
		}
	}
}
