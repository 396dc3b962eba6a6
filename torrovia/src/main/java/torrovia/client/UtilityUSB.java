/*
 * Asks a USB HID device for its serial number through a fixed exchange of 64-byte reports.
 */
package torrovia.client;

import org.hid4java.HidDevice;

// searching utils comes here
public class UtilityUSB {

	final static char EOT = (char)0x04, ENQ = (char)0x05;

	final static int PACKET_LENGTH = 64;
	
	byte[] message = new byte[PACKET_LENGTH];

	/**
	 * Sends ENQ, "COMMAND" and "R003|" in turn, each followed by a read that waits up to 500 ms
	 * into the same buffer, so only the last reply counts. The serial number is the text of that
	 * reply before the first '|', trimmed. Exceptions are printed, not thrown.
	 */
	public static String receiveFromSM(HidDevice device) {
		String serial = "";
		try {
			byte[] data = new byte[PACKET_LENGTH];
			byte[] message = new byte[PACKET_LENGTH];

			message[0] = ENQ;
			device.write(message, PACKET_LENGTH, (byte)0x00);

			device.read(data, 500);

			device.write("COMMAND".getBytes(), PACKET_LENGTH, (byte)0x00);
			device.read(data, 500);

			device.write("R003|".getBytes(), PACKET_LENGTH, (byte)0x00);
			device.read(data, 500);

			serial = new String(data);
			serial = serial.substring(0, serial.indexOf("|")).trim();

			System.out.println("serial->" + serial);

		} catch (Exception x) {
			x.printStackTrace();
		}
		return serial;
	}

}
