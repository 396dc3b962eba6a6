package meters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Arkray-protocol meters, a device that is not here (see {@link SerialMeter}).
 * Usage: {@code ArkrayMeter <device> <model> <serial> <readings file>}; the model picks the
 * protocol the driver speaks:
 * <ul>
 * <li>GT-1650: the GlucoCard record protocol: ACK, STX, ACK, then STX...ETX frames of H, P, O, R
 * and L records, one per ACK, and EOT. Flags of a reading: 04 control (O record "Q"), 08 deleted
 * (not sent), 10 after meal.</li>
 * <li>GT-1820, GT-1810, V1meter, GT-1960, GT-1910: STX is answered with ENQ, ACK with the header
 * frame (again on NAK), 0x92 with EOT; then the commands R|, N| and the record number nnn| give
 * "D|" records of 16 hex digits (value low byte first, minute, hour, day, month, year, flag), 20
 * for GT-1960 (second flag byte and elapsed time), and NAK past the last record.</li>
 * </ul>
 * Every model also answers the command mode: NAK EOT, ENQ ACK, R| or W| ACK, S| its serial (or,
 * after W|, takes a new one), P| the serial's prefix, C| the unit configuration, CAN ends.
 */
public class ArkrayMeter extends SerialMeter
{
	static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, LF = 0x0A, CR = 0x0D, NAK = 0x15,
			CAN = 0x18, UNLOCK = 0x92;

	final String model;
	final StringBuilder token = new StringBuilder();
	boolean session, writing, newSerial;
	List<String> frames;
	int frame;

	public ArkrayMeter(String device, String model, String serial, String readingsFile) throws Exception
	{
		super(device, serial, readingsFile);
		this.model = model;
	}

	public static void main(String[] args) throws Exception
	{
		new ArkrayMeter(args[0], args[1], args[2], args[3]).begin().join();
	}

	String prefix()
	{
		return model.replace("GT-", "");
	}

	String header()
	{
		return "H|\\^&|||" + model + "^1.00^" + prefix() + "-" + serial + "|";
	}

	void sendHeader() throws Exception
	{
		send(STX, '1');
		send(header() + "\r\n");
	}

	protected void received(int b) throws Exception
	{
		switch (b)
		{
		case STX:
			session = true;
			send(ENQ);
			return;
		case ENQ:
			send(ACK);
			return;
		case CAN:
			writing = newSerial = session = false;
			return;
		case UNLOCK:
			session = false;
			send(EOT);
			return;
		case NAK:
			if (session) sendHeader();
			else send(EOT);
			return;
		case ACK:
			if (model.equals("GT-1650")) nextFrame();
			else if (session) sendHeader();
			return;
		case CR:
		case LF:
			return;
		}
		token.append((char) b);
		if (b == '|')
		{
			command(token.toString());
			token.setLength(0);
		}
	}

	void command(String c) throws Exception
	{
		if (newSerial)
		{
			serial = c.substring(0, c.length() - 1);
			newSerial = false;
			send(ACK);
		}
		else if (c.equals("S|") && writing)
		{
			newSerial = true;
			send(ACK);
		}
		else if (c.equals("S|"))
			send("S|" + serial + "|\r\n");
		else if (c.equals("P|"))
			send("P|" + prefix() + "-|\r\n");
		else if (c.equals("C|"))
		{
			send("C|00|\r\n");
			send(ACK);
		}
		else if (c.matches("[0-9A-F]{3}\\|"))
		{
			int i = Integer.parseInt(c.substring(0, 3), 16);
			if (i >= readings.size())
				send(NAK);
			else
			{
				send(record(readings.get(i)) + "\r\n");
				send(ACK);
			}
		}
		else
		{
			writing = c.equals("W|") || (writing && !c.equals("R|"));
			send(ACK);
		}
	}

	/** A "D|" record as the drivers' _elabora reads it. */
	String record(Reading r)
	{
		int v = Integer.parseInt(r.value);
		String rv = "D|" + hex2(v) + hex2(v >> 8) + r.date("mmHHddMMyy") + hex2(r.flag(0));
		if (model.equals("GT-1960"))
			rv += hex2(r.flag(1)) + hex2(r.flag(2));
		return rv;
	}

	/** GlucoCard record protocol: the first ACK is answered with STX, each next ACK with a frame. */
	void nextFrame() throws Exception
	{
		if (frames == null)
		{
			frames = recordFrames();
			frame = 0;
			send(STX);
		}
		else if (frame < frames.size())
		{
			String text = ((frame + 1) % 8) + frames.get(frame) + "\r" + (char) ETX;
			int sum = 0;
			for (char ch : text.toCharArray())
				sum += ch;
			send((frame > 0 ? "" + (char) STX : "") + text + hex2(sum) + "\r\n");
			frame++;
		}
		else
		{
			frames = null;
			send(EOT);
		}
	}

	List<String> recordFrames()
	{
		List<String> rv = new ArrayList<String>();
		rv.add(header() + "||||||P|1|");
		rv.add("P|1|");
		int n = 1;
		for (Reading r : readings)
		{
			if ((r.flag(0) & 0x08) != 0) continue;
			String[] o = new String[12];
			java.util.Arrays.fill(o, "");
			o[0] = "O";
			o[1] = "" + n;
			o[11] = (r.flag(0) & 0x04) != 0 ? "Q" : "R";
			rv.add(String.join("|", o));
			String[] res = {"R", "" + n++, "^^^Glucose", r.value, "mg/dL^", "N", "", "", (r.flag(0) & 0x10) != 0 ? "A" : "B", "", "",
					r.date("yyyyMMddHHmm")};
			rv.add(String.join("|", res));
		}
		rv.add("L|1|N");
		return rv;
	}
}
