package meters;

/**
 * Stand-in for the GlucoMen Visio meter, a device that is not here (see {@link SerialMeter}).
 * Usage: {@code GlucoMenVisioMeter <device> <serial> <readings file>}, the serial a number. It
 * ignores the wake-up bytes; "S1" CR is answered with ACK, 'H', the serial (4 bytes, low byte
 * first) and CR; "S3" CR with ACK, STX, one 13-byte record per reading (value low and high byte,
 * hour, minute, day, month, year - 2000, four zero bytes, status, zero) and CR, then silence.
 * The flag of a reading is its status: below 40 a sample, 40 to 7F a control, from 80 skipped.
 */
public class GlucoMenVisioMeter extends SerialMeter
{
	static final int STX = 0x02, ACK = 0x06, CR = 0x0D;
	final StringBuilder command = new StringBuilder();

	public GlucoMenVisioMeter(String device, String serial, String readingsFile) throws Exception
	{
		super(device, serial, readingsFile);
	}

	public static void main(String[] args) throws Exception
	{
		new GlucoMenVisioMeter(args[0], args[1], args[2]).begin().join();
	}

	protected void received(int b) throws Exception
	{
		if (b != CR)
		{
			if (b >= ' ') command.append((char) b);
			return;
		}
		if (command.toString().equals("S1"))
		{
			long s = Long.parseLong(serial);
			send(ACK, 'H', (int) s & 0xFF, (int) (s >> 8) & 0xFF, (int) (s >> 16) & 0xFF, (int) (s >> 24) & 0xFF, CR);
		}
		else if (command.toString().equals("S3"))
		{
			send(ACK, STX);
			for (Reading r : readings)
			{
				int v = Integer.parseInt(r.value);
				String[] f = r.date("HH mm dd MM yy").split(" ");
				send(v & 0xFF, v >> 8 & 0xFF, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
						Integer.parseInt(f[4]), 0, 0, 0, 0, r.flag(0), 0);
			}
			send(CR);
		}
		command.setLength(0);
	}
}
