package meters;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the GlucoMen LX / Areo meters, a device that is not here (see {@link SerialMeter}).
 * Usage: {@code GlucoMenAreoMeter <device> <serial> <readings file> <unit>}. Get info (0xA2) is
 * answered with the text block "0,0,0,serial, 1.00"; get readings (0x80) with one line per
 * reading "Glu,value,unit,marking,yymmdd,hhmm" (the flag of a reading is its marking: 01 check,
 * 02 before meal, 04 after meal, 08 exercise), or the no-readings block. A text block is '[' CR LF,
 * each line and CR LF, the CRC-8/Maxim of all that as two hex digits and CR LF, then ']' CR LF.
 */
public class GlucoMenAreoMeter extends SerialMeter
{
	final String unit;

	public GlucoMenAreoMeter(String device, String serial, String readingsFile, String unit) throws Exception
	{
		super(device, serial, readingsFile);
		this.unit = unit;
	}

	public static void main(String[] args) throws Exception
	{
		new GlucoMenAreoMeter(args[0], args[1], args[2], args[3]).begin().join();
	}

	protected void received(int b) throws Exception
	{
		if (b == 0xA2)
			block(("0,0,0," + serial + ", 1.00\r\n").getBytes("ISO-8859-1"));
		else if (b == 0x80)
		{
			StringBuilder lines = new StringBuilder();
			for (Reading r : readings)
				lines.append("Glu," + r.value + "," + unit + "," + hex2(r.flag(0)) + "," + r.date("yyMMdd,HHmm") + "\r\n");
			if (readings.isEmpty())
				send('[', '\r', '\n', 0x90, 0x3D, '\r', '\n', ']', '\r', '\n');
			else
				block(lines.toString().getBytes("ISO-8859-1"));
		}
	}

	void block(byte[] lines) throws Exception
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		text.write(new byte[] {'[', '\r', '\n'});
		text.write(lines);
		int crc = 0;
		for (byte b : text.toByteArray())
		{
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0x8C : crc >>> 1;
		}
		send(new String(text.toByteArray(), "ISO-8859-1") + hex2(crc) + "\r\n]\r\n");
	}
}
