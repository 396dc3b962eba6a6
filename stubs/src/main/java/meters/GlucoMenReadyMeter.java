package meters;

/**
 * Stand-in for the GlucoMen Ready meter, a device that is not here (see {@link SerialMeter}).
 * Usage: {@code GlucoMenReadyMeter <device> <serial> <readings file>}, the serial a letter and
 * twelve digits. 0x80 is answered with its echo and two more bytes; a memory read, 0x8B, four
 * address nibble-bytes and two length nibble-bytes, with one separator byte and two nibble-bytes
 * per byte read. Memory: the serial at 0x1034 (the letter, then three four-digit numbers, each a
 * word low byte first), the record count at 0x1086 (low byte) and 0x1087, records of 8 bytes from
 * 0xE200 (year - 2000, month, day, hour, minute, second, value low and high byte), then year 0xFF.
 */
public class GlucoMenReadyMeter extends SerialMeter
{
	final byte[] memory = new byte[0x10000];
	final int[] command = new int[7];
	int received;

	public GlucoMenReadyMeter(String device, String serial, String readingsFile) throws Exception
	{
		super(device, serial, readingsFile);
		word(0x1034, serial.charAt(0));
		for (int i = 0; i < 3; i++)
			word(0x1036 + 2 * i, Integer.parseInt(serial.substring(1 + 4 * i, 5 + 4 * i)));
		word(0x1086, readings.size());
		int a = 0xE200;
		for (Reading r : readings)
		{
			String[] f = r.date("yy MM dd HH mm ss").split(" ");
			for (int i = 0; i < 6; i++)
				memory[a + i] = (byte) Integer.parseInt(f[i]);
			word(a + 6, Integer.parseInt(r.value));
			a += 8;
		}
		memory[a] = (byte) 0xFF;
	}

	public static void main(String[] args) throws Exception
	{
		new GlucoMenReadyMeter(args[0], args[1], args[2]).begin().join();
	}

	void word(int address, int value)
	{
		memory[address] = (byte) value;
		memory[address + 1] = (byte) (value >> 8);
	}

	protected void received(int b) throws Exception
	{
		if (received == 0 && b == 0x80)
		{
			send(0x80, 0x10, 0x20);
			return;
		}
		if (received == 0 && b != 0x8B) return;
		command[received++] = b;
		if (received < command.length) return;
		received = 0;
		int address = (command[1] & 15) << 12 | (command[2] & 15) << 8 | (command[3] & 15) << 4 | (command[4] & 15);
		int length = (command[5] & 15) << 4 | (command[6] & 15);
		for (int i = 0; i < length; i++)
		{
			int v = memory[address + i] & 0xFF;
			send(0x0F, 0x10 | v >> 4, 0x20 | v & 15);
		}
	}
}
