/*
 * Probes one serial port for a known device and reads its serial number. searchGlucometer uses the
 * instrument code to pick which probes to try and in what order. Each probe configures and opens
 * the port through the inherited init and openComm, runs its exchange, and closes the port in
 * finally. A probe reports success through its boolean and leaves the serial number in the shared
 * serial_number field, which searchGlucometer clears first and returns at the end. The _read
 * helpers turn an end of stream into an exception, which is how a silent or unknown device ends a
 * probe.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

// searching utils comes here
public class Utility extends Driver {

	/**
	 * ASCII control codes used in the handshakes; GETCONFIG is a raw command byte sent only by the
	 * LXMio probe.
	 */
	final static char STX = (char) 0x02, ETX = (char) 0x03, EOT = (char) 0x04, ENQ = (char) 0x05,
	                  ACK = (char) 0x06, ETB = (char) 0x17, LF = (char) 0x0A, CR = (char) 0x0D,
	                  NAK = (char) 0x15, CAN = (char) 0x18, GETCONFIG = (char) 0xA2;
	
	/**
	 * Result of the latest probe: probes write it and searchGlucometer returns it, so two calls on
	 * one instance must not run at the same time.
	 */
	String serial_number = "";
	
	
	/**
	 * Returns the serial number found on the port, or an empty string when the chosen probes fail.
	 * Codes listed in a case try only that family; any other code tries Arkray at 19200, then at
	 * 9600, then LXMio, and stops at the first hit. A PortInUseException from a probe propagates,
	 * so a busy port is not taken for an absent device.
	 */
	public String searchGlucometer(CommPortIdentifier id, int id_strumento) throws PortInUseException {
		// Cleared so that a value from an earlier call is not returned when every probe fails.
		serial_number = "";
		
		//
		// Implementation of different methods of identification of devices
		//
		switch (id_strumento) {
			case 15:
			case 17:
			case 2:
			case 12:
			case 13:
			case 18:
			case 3:
			case 4: {
				//SuperSoos LXMio and AmigaLx
				if (searchLXMioGlucometer(id)) {
					System.out.println("trovato lxmio/lxmio plus");
					return serial_number;
				}
				break;
			}
			case 1:
			case 6:
			case 8: {
				//Arkray at 9600 baud
				if (searchArkrayGlucometer(id, 9600)) {
					System.out.println("trovato 81xx");
					return serial_number;
				}
				break;
			}
			case 5:
			case 14:
			case 10:
			case 11: {
				//Arkray 19200 2
				if (searchArkrayGlucometer(id, 19200)) {
					System.out.println("trovato arkray a 19200");
					return serial_number;
				}
				break;
			}
			case 16: {
				//GlucoMen
				if (searchGlucoMenReady(id)) {
					System.out.println("trovato GlucoMen Ready");
					return serial_number;
				}
				break;
			}

			default: {
				//Arkray 19200 2
				if (searchArkrayGlucometer(id, 19200)) {
					System.out.println("trovato arkray a 19200");
					return serial_number;
				}
				//Arkray at 9600 baud
				if (searchArkrayGlucometer(id, 9600)) {
					System.out.println("trovato 81xx");
					return serial_number;
				}
				//SuperSoos LXMio
				if (searchLXMioGlucometer(id)) {
					System.out.println("trovato lxmio/lxmio plus");
					return serial_number;
				}
				break;
			}
		}

		return serial_number;
	}
	
	/**
	 * Arkray probe on 8N2 at the given rate with a one-second receive timeout. After sending NAK
	 * it waits for EOT and does an ENQ/ACK handshake. It then sends R| and P| and reads the reply
	 * up to LF, and a second round with S| reads another line. A timeout or a short reply lands in
	 * the inner catch, which clears serial_number, and the port is closed either way.
	 */
	protected boolean searchArkrayGlucometer(CommPortIdentifier id, int baudrate) throws PortInUseException {
		boolean b = false;
		try {

			init("", "S", "", id.getName(), baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE, "");
			System.out.println("Check Port->" + id.getName());
			openComm(false, true);

			outputStream.write(NAK);
			outputStream.flush();
			
			serialPort.enableReceiveTimeout(1000);
			try {
				char c;
				StringBuffer line = new StringBuffer();

				while((c = _read()) != EOT)
					;
				if (c == EOT) {

					outputStream.write(ENQ);
					outputStream.flush();

					while((c = _read()) != ACK)
						;

					_writeMessage("R|");

					while((c = _read()) != ACK)
						;

					_writeMessage("P|");

					while((c = _read()) != LF)
						line.append(c);

					// Drops two characters at each end of the line: a 10-character line keeps
					// indices 2 to 7. A line shorter than four characters makes substring throw,
					// which aborts the probe.
					serial_number = line.toString().substring(2, line.toString().length()-2);
					line.setLength(0);

					outputStream.write(ENQ);
					outputStream.flush();

					while((c = _read()) != ACK)
						;
					_writeMessage("R|");

					while((c = _read()) != ACK)
						;
					_writeMessage("S|");

					while((c = _read()) != LF)
						line.append(c);

				
					serial_number += ( line.toString().substring(2, line.toString().length()-2) );
					// The test runs on both replies joined. If there is a dash, everything up to
					// and including the first dash is dropped, so "AB-123" becomes "123";
					// otherwise a leading "SN " is removed.
					if (serial_number.indexOf("-") != -1)
						serial_number = serial_number.substring(serial_number.indexOf("-") + 1);
					else if (serial_number.startsWith("SN "))
						serial_number = serial_number.substring(3);


					System.out.println("s/n->" + serial_number);

					line.setLength(0);

					// CAN ends the session with the device before the port is closed.
					outputStream.write(CAN);
					outputStream.flush();

					b = true;
				}
			} catch (Throwable tb) {
				serial_number = "";
			}

		} catch (PortInUseException pe) {
			// Rethrown so that searchGlucometer's caller learns the port is busy; the new instance
			// carries no message from the original.
			throw new PortInUseException();
		} catch (Throwable tb) {
			
		} finally {
			closeComm();
		}
		return b;
	}
	
	/**
	 * LXMio probe at 9600 8O1 with a three-second timeout. It sends GETCONFIG, collects characters
	 * until ']' (which is not kept), and takes the fourth comma-separated field as the serial
	 * number, so "a,b,c,12345,d" gives "12345".
	 */
	protected boolean searchLXMioGlucometer(CommPortIdentifier id) throws PortInUseException {
		boolean b = false;
		try {
			String linea = "";

			init("", "S", "", id.getName(), 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD, "" );
			System.out.println("Check Port->" + id.getName());
			openComm(false, true);

			outputStream.write(GETCONFIG);
			outputStream.flush();

			serialPort.enableReceiveTimeout(3000);
			try {
				char c;
				while ( (c = _read()) != ']') {
					linea += c;
				}
				if (c == ']')
					b = true;

				String[] campi = linea.split("\\,");
				serial_number = campi[3];
				System.out.println("serial->" + campi[3]);

			} catch (Throwable tb) {
				
			}

		} catch (PortInUseException pie) {
			throw new PortInUseException();
		} catch (Throwable tb) {
			
		} finally {
			closeComm();
		}
		return b;
	}

	/**
	 * GlucoMen probe at 9600 8N1 with a three-second timeout. It sends a fixed seven-byte command,
	 * then reads eight two-byte values, each after one separator byte. serial_number is assigned
	 * only after every read succeeds, so a timeout leaves it empty.
	 */
	protected boolean searchGlucoMenReady(CommPortIdentifier id) throws PortInUseException {
		boolean b = false;
		String lsb1 = "", msb1 = "";
		String lsb2 = "", msb2 = "";
		String lsb3 = "", msb3 = "";
		String lsb4 = "", msb4 = "";

		try {
			String linea = "";
			init("", "S", "", id.getName(), 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, "");
			System.out.println("Check Port->" + id.getName());
			openComm(false, true);
			serialPort.enableReceiveTimeout(3000);
			try {
				_write(new int[] {0x8B, 0x11, 0x20, 0x13, 0x24, 0x10, 0x28});

				// each value comes as two nibbles, one per byte, after a separator byte
				_read();
				lsb1 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();
				msb1 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();

				lsb2 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();
				msb2 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();

				lsb3 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();
				msb3 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();

				lsb4 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);
				_read();
				msb4 = CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1)  + CSString.right( Integer.toHexString( unsignedByteToInt( _readByte() ) ) , 1);

				// Each msb+lsb pair is parsed as hexadecimal. "00"+"41" gives 0x41, which is
				// emitted as the character 'A'; "04"+"D2" gives 1234, which is appended in
				// decimal. The three numeric parts are prefixed with zeros and cut with
				// CSString.right. A pair that is not valid hex makes parseInt throw, and the probe
				// returns false.
				serial_number = new String( new char[] { (char)Integer.parseInt(msb1+lsb1,16) } ) + 
										CSString.right("00" + Integer.parseInt(msb2+lsb2,16), 4) + 
										CSString.right("00" + Integer.parseInt(msb3+lsb3,16), 4) + 
										CSString.right("00" + Integer.parseInt(msb4+lsb4,16), 4);
				b = true;

			} catch (Throwable tb) {
				
			}

		} catch (PortInUseException pie) {
			throw new PortInUseException();
		} catch (Throwable tb) {
			
		} finally {
			closeComm();
		}
		return b;
	}

	/**
	 * Sends each value as one byte, since OutputStream.write keeps only the low eight bits, and
	 * flushes after every byte.
	 */
	protected void _write(int[] buf) throws Throwable {
		for (int i = 0; i < buf.length; i++) {
			outputStream.write(buf[i]);
			outputStream.flush();
		}
	}	
	public int unsignedByteToInt(byte b) {
		// Undoes sign extension: (byte)0xD2, which is -46, becomes 210.
		return ((int) b) & 0xFF;
	}

	//Implementation of the abstract methods of the superclass
	public void start() throws Throwable {}
	public void stop() throws Throwable {}

	/**
	 * Reads one byte. A -1 from the stream, or a swallowed SocketException that leaves rv at -1,
	 * becomes EOFException while active is set and InterruptedException otherwise, so callers
	 * never see -1.
	 */
	protected byte _readByte() throws Throwable {
		int rv = -1;
		try {
			rv = inputStream.read();
		} catch (SocketException x) {}
		if (rv == -1) {
			if (active)
				throw new EOFException("Serial port timeout on " + id_strumento);
			else
				throw new InterruptedException();
		}
		return (byte)rv;
	}
	
	/**
	 * Handles the end of stream the same way as _readByte and returns the byte value (0 to 255) as
	 * a char. The probes' wait loops rely on this exception to stop when the device stays silent.
	 */
	protected char _read() throws Throwable {
		int rv = -1;
		try {
			rv = inputStream.read();
		} catch (SocketException x) {}
		if (rv == -1) {
			if (active)
				throw new EOFException("Serial port timeout on " + id_strumento);
			else
				throw new InterruptedException();
		}
		return (char)rv;
	}
	

	/**
	 * Writes the text in the platform default charset and flushes at once.
	 */
	protected void _writeMessage(String message) throws IOException {
		outputStream.write(message.getBytes());
		outputStream.flush();
	}

}
