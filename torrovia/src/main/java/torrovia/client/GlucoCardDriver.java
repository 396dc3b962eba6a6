/*
 * Drives a glucose meter over a serial line. ricevi starts a background thread that probes the
 * serial ports with a handshake. It then reads framed records until EOT, acknowledging each
 * LF-terminated line, parsing it into an Fcr with _elabora and passing the Fcr to sendResults.
 * Progress and outcome are published only through msgString, which callers poll with getReaded:
 * SEARCHING_<port>, READ_<n>_<port>, FINISHED_<n>_<port> or a #...# error. Fields such as porta,
 * finded, letti, tipo and serial are shared between the thread and later calls, so an H line must
 * precede R lines, and an O line sets tipo for the R lines after it.
 */
package torrovia.client;

import centrosistemi.lang.CSDate;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GlucoCardDriver extends Driver {
	boolean isRunning;
	Thread ricezione;
	String fs = System.getProperty("file.separator");
	String msgString;
	String oldMsgString;
	static final char STX = 0x02;
	static final char ETX = 0x03;
	static final char EOT = 0x04;
	static final char ENQ = 0x05;
	static final char ACK = 0x06;
	static final char ETB = 0x17;
	static final char LF = 0x0A;
	static final char CR = 0x0D;
	static final char NAK = 0x15;
	static final char CAN = 0x18;
	/**
	 * Parses record timestamps of twelve digits, year down to minute; the same instance is used by
	 * the reading thread.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
	String modello;
	int baudrate;
	JPanel jpConsole;

	public GlucoCardDriver(String modello) {
		this(modello, 9600);
	}

	public GlucoCardDriver(String modello, int baudrate) {
		this.modello = modello;
		this.baudrate = baudrate;

		jpConsole = new JPanel(new BorderLayout());

		jpConsole.add(new JScrollPane(txtConsole), BorderLayout.CENTER);

		JPanel jpButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jpConsole.add(jpButtons, BorderLayout.SOUTH);

	}

	String porta = "";
	/**
	 * When non-empty, limits searchAnalyser to the port with this exact name; null or empty means
	 * every serial port.
	 */
	String firstPortSearch = "";
	boolean finded = false;

	public void searchAnalyser() {
		try {
			finded = false;
			Enumeration portList = CommPortIdentifier.getPortIdentifiers();
			while (portList.hasMoreElements()) {
				CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
				// Only serial ports are tried, the preferred one if set, and any port whose name
				// contains "bluetooth" in any letter case is skipped.
				if (id.getPortType() == CommPortIdentifier.PORT_SERIAL
						&& (firstPortSearch == null || firstPortSearch.length() <= 0 || firstPortSearch.equals(id.getName()))
						&& id.getName().toLowerCase().indexOf("bluetooth") == -1) {
					msgString = "SEARCHING_" + id.getName();
					if (sendAck(id)) {
						// The first port that completes the handshake stays open and its read
						// timeout widens to 10 s for the transfer.
						serialPort.enableReceiveTimeout(10000);
						finded = true;
						porta = id.getName();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the port at the configured baud rate with 8 data bits, 2 stop bits and no parity,
	 * sends ACK and discards bytes until STX. On a 3 s read timeout _read throws, the port is
	 * closed and false is returned. On STX it answers ACK and leaves the port open for the caller.
	 */
	protected boolean sendAck(CommPortIdentifier id) {
		boolean b = false;
		try {
			init("", "S", "", id.getName(), baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE, "");
			System.out.println("Check Port->" + id.getName());
			openComm(false, true);

			outputStream.write(ACK);
			outputStream.flush();

			char c;
			serialPort.enableReceiveTimeout(3000);
			try {
				while ((c = _read()) != STX) {

				}

				if (c == STX) {
					outputStream.write(ACK);
					outputStream.flush();
					b = true;
				} else {
					closeComm();
				}

			} catch (Throwable t) {
				closeComm();
				t.printStackTrace();
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return b;
	}

	public Component getConsole() {
		return jpConsole;
	}

	public void start() throws Throwable {
	}

	long lastRead = 0;
	boolean searching = true;
	int letti = 0;
	String serial;
	int tipo;

	/**
	 * Also acts as a watchdog: each change of msgString restarts a timer, and after a port was
	 * found an unchanged value older than 10 s becomes #ERROR#. For example, READ_3_COM1 polled
	 * again 10.5 s later with no new record returns #ERROR#.
	 */
	public String getReaded() {

		long current = System.currentTimeMillis();
		if (oldMsgString == null || oldMsgString.length() == 0 || (oldMsgString != null && !oldMsgString.equals(msgString))) {
			lastRead = System.currentTimeMillis();
			oldMsgString = msgString;
		} else {
			if (lastRead != 0) {
				if (current - lastRead > 10000 && finded) {
					msgString = "#ERROR#";
				}
			}
		}
		return msgString;
	}

	/**
	 * Turns a -1 from the stream into an exception: EOFException while active, otherwise
	 * InterruptedException. This way every wait loop in the driver ends on timeout instead of
	 * spinning; a SocketException counts as -1.
	 */
	protected char _read() throws Throwable {
		int rv = -1;
		try {
			rv = inputStream.read();
		} catch (SocketException ex) {
		}
		if (rv == -1) {
			if (active)
				throw new EOFException("Serial port timeout on " + id_strumento);
			else
				throw new InterruptedException();
		} else
			return (char) rv;
	}

	/**
	 * Returns null when the text does not parse, so dt_esame may end up null.
	 */
	protected Date _parseDate(String data) {
		Date dt = null;
		try {
			dt = new Date(sdf.parse(data).getTime());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dt;
	}

	/**
	 * Only clears the flag; a read already blocked in _read still waits for its timeout.
	 */
	public void stop() throws Throwable {
		isRunning = false;
		System.out.println("stoppo il driver");
	}

	/**
	 * Sends R| and waits for ACK, then sends C| and collects the reply up to LF. Characters 2 and
	 * 3 of the reply are a hex flag that _checkUnit maps to a unit, so the reply needs at least
	 * four characters.
	 */
	String _getUnit() throws Throwable {
		char c;
		String config = "";

		_writeMessage("R|");
		while ((c = _read()) != ACK)
			;
		_writeMessage("C|");
		while ((c = _read()) != LF) {
			config += c;
		}

		config = config.substring(2, 4);
		return _checkUnit(config);
	}

	/**
	 * Sends W|, D|, the date as yyMMdd, then W|, T| and the time as HHmm, waiting for ACK before
	 * each next message; there is no wait after the last one.
	 */
	void _setTime() throws Throwable {
		char c;
		String data = new SimpleDateFormat("yyMMdd").format(CSDate.getDate());
		String ora = new SimpleDateFormat("HHmm").format(CSDate.getDate());

		_writeMessage("W|");
		while ((c = _read()) != ACK)
			;

		_writeMessage("D|");
		while ((c = _read()) != ACK)
			;

		_writeMessage(data + "|");
		while ((c = _read()) != ACK)
			;

		_writeMessage("W|");
		while ((c = _read()) != ACK)
			;

		_writeMessage("T|");
		while ((c = _read()) != ACK)
			;

		_writeMessage(ora + "|");
	}

	protected void _writeMessage(String message) throws IOException {
		outputStream.write(message.getBytes());
		outputStream.flush();
	}

	public void ricevi(String serial) {
		ricevi(serial, null);
	}
	
	/**
	 * Clearing oldMsgString makes the next getReaded restart the watchdog timer. A new thread
	 * starts only if none is alive, so a second call during a transfer only updates serial and the
	 * port preference.
	 */
	public void ricevi(String serial,String port) {
		oldMsgString = "";
		this.serial = serial;
		this.firstPortSearch = port;
		AccessController.doPrivileged(new PrivilegedAction() {

			public Object run() {
				isRunning = true;
				if (ricezione == null || !ricezione.isAlive()) {
					ricezione = new Thread() {
						public void run() {
							active = true;
							try {

								msgString = "SEARCHING";
								searchAnalyser();
								// If the preferred port did not answer, the search is repeated
								// over all serial ports.
								if (!finded && firstPortSearch != null && firstPortSearch.length() > 0) {
									firstPortSearch = null;
									searchAnalyser();
								}

								msgString = "READ_" + (0) + "_" + porta;
								letti = 0;

								if (!finded) {
									msgString = "#NOT_FIND#";
								} else {
									// Every path inside sets isRunning to false, so the body runs
									// once per ricevi and the port is closed in finally.
									while (isRunning) {
										try {

											char c;
											boolean errore = false;
											String line = "";
											// The first byte after STX is dropped (jump 1) and the
											// two bytes after ETX or ETB are dropped (jump 2). CR
											// is ignored, and other bytes are appended to line
											// once jump is 0.
											short jump = 1;
											Fcr fcr = new Fcr();

											lettura:
											while ((c = _read()) != EOT) {
												switch (c) {
												case STX:
													jump = 1;
													break;
												case ETX:
												case ETB:
													jump = 2;
													break;
												case CR:
													break;
												case LF:
													// Each line is acknowledged before parsing so the
													// meter can send the next frame; once errore is true
													// it stays true.
													outputStream.write(ACK);
													outputStream.flush();
													errore = errore ? errore : _elabora(fcr, line);
													if (!errore) {
														line = "";
													} else {
														isRunning = false;
														System.out.println("<-break->");
														break lettura;
													}
													break;
												default:
													if (jump == 0) {
														line += c;
													} else {
														jump--;
													}
													break;
												}
											}

											// Runs even after a rejected header, with whatever
											// exams were collected; msgString keeps the error code
											// in that case.
											sendResults(new java.util.Date(), fcr);
											if (!errore) {
												msgString = "FINISHED_" + (letti) + "_" + porta;
											}
											isRunning = false;
										} catch (Throwable t) {
											msgString = "#ERROR#";
											isRunning = false;
											t.printStackTrace();
										} finally {
											closeComm();
										}
									}
								}
								active = false;
							} catch (Throwable t) {
								msgString = "#ERROR#";
								t.printStackTrace();
							}
						}
					};
					ricezione.start();
				}

				return null;
			}
		});

	}

	/**
	 * Dispatches on the first |-field: H checks model and serial, O sets tipo for the following
	 * results, and R adds an Esame. Returns true only on an H mismatch, which stops the read.
	 */
	protected boolean _elabora(Fcr fcr, String line) {
		System.out.println("linea->" + line);
		String campi[] = line.split("\\|");

		if (campi[0].equals("H")) {
			String subcampi[] = campi[4].split("\\^");
			// Keeps the text after the first '-' of the third ^-subfield, or the whole subfield if
			// there is none, so X-1234567 gives 1234567.
			fcr.serial = subcampi[2].substring(subcampi[2].indexOf("-") + 1);
			if (!subcampi[0].equals(modello)) {
				msgString = "#ERROR_WRONG_STRUMENT#";
				return true;
			}
			
			// An all-zero meter serial is taken as the expected one, and an expected serial of
			// guest accepts any meter.
			if(fcr.serial.equals("0000000")){
				fcr.serial=serial;
			}
			
			if (serial.equals("guest")) {
				fcr.serial = "guest";
			}

			if (!fcr.serial.equals(serial)) {
				msgString = "#ERROR_WRONG_SERIAL#_" + fcr.serial;
				return true;
			}

		} else if (campi[0].equals("P")) {
			// non faccio nulla
		} else if (campi[0].equals("O")) {
			// Field 11 equal to Q marks a control; a missing field 11 means a patient sample.
			if (campi.length > 11) {
				tipo = (campi[11].equals("Q")) ? Fcr.CONTROLLO : Fcr.CAMPIONE;
			} else {
				tipo = Fcr.CAMPIONE;
			}
		} else if (campi[0].equals("R")) {
			// The analyte id is the fourth ^-subfield of field 2 and the result is field 3. The
			// unit is field 4 up to its first ^, post_meal is set when field 8 ends with A, the
			// flag is field 5 and the date is field 11.
			String subcampi[] = campi[2].split("\\^");
			Fcr.Esame e = new Fcr.Esame();
			e.id_str_ana = subcampi[3];
			e.risultato = campi[3];
			e.um = (campi[4].indexOf("^") != -1) ? campi[4].substring(0, campi[4].indexOf("^")) : campi[4];
			e.post_meal = campi.length > 8 ? (campi[8] != null && campi[8].length() > 0 && campi[8].endsWith("A")) : false;
			e.tipo = tipo;
			if (campi.length > 5) {
				e.fl_out_range = campi[5];
				e.dt_esame = campi.length > 11 ? _parseDate(campi[11]) : null;
			}

			// Only samples count toward letti and the progress message.
			if (tipo == Fcr.CAMPIONE) {
				letti++;
				msgString = "READ_" + (letti) + "_" + porta;
			}
			fcr.addEsame(e);
		}
		return false;
	}

	/**
	 * Converts the hex flag to binary and tests the bit of value 4: 04 gives 100 and CONTROLLO,
	 * while 03 gives 11, too short, and CAMPIONE.
	 */
	protected int _checkFlag(String flag) {
		int i = Fcr.CAMPIONE;
		String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
		if (b_flag.length() > 2 && b_flag.substring(b_flag.length() - 3, b_flag.length() - 2).equals("1")) {
			i = Fcr.CONTROLLO;
		}

		return i;
	}

	/**
	 * Same test as _checkFlag on the bit of value 4: set means mmol/L.
	 */
	protected String _checkUnit(String flag) {
		String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
		if (b_flag.length() > 2 && b_flag.substring(b_flag.length() - 3, b_flag.length() - 2).equals("1")) {
			return "mmol/L";
		} else {
			return "mg/dL";
		}
	}

	/**
	 * Tests the bit of value 16 of the hex flag.
	 */
	protected boolean _checkPostMeal(String flag) {
		String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
		if (b_flag.length() > 4 && b_flag.substring(b_flag.length() - 5, b_flag.length() - 4).equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests the bit of value 8 of the hex flag.
	 */
	protected boolean _checkDeleted(String flag) {
		String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
		if (b_flag.length() > 3 && b_flag.substring(b_flag.length() - 4, b_flag.length() - 3).equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the bits of value 1, 2, 4, 8, 16, 32 and 64 to the exam fields. Later meal bits
	 * override earlier ones, so 1C (binary 11100) leaves meal_level at 3.
	 */
	protected void _checkAllFlags(String flag, Fcr.Esame e) {
		String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
		if (b_flag.length() > 0 && b_flag.substring(b_flag.length() - 1).equals("1")) {
			e.pre_pasto = true;
		}

		if (b_flag.length() > 1 && b_flag.substring(b_flag.length() - 2, b_flag.length() - 1).equals("1")) {
			e.post_pasto = true;
		}

		if (b_flag.length() > 2 && b_flag.substring(b_flag.length() - 3, b_flag.length() - 2).equals("1")) {
			e.meal_level = 1;
		}

		if (b_flag.length() > 3 && b_flag.substring(b_flag.length() - 4, b_flag.length() - 3).equals("1")) {
			e.meal_level = 2;
		}

		if (b_flag.length() > 4 && b_flag.substring(b_flag.length() - 5, b_flag.length() - 4).equals("1")) {
			e.meal_level = 3;
		}

		if (b_flag.length() > 5 && b_flag.substring(b_flag.length() - 6, b_flag.length() - 5).equals("1")) {
			e.attivita = true;
		}

		if (b_flag.length() > 6 && b_flag.substring(b_flag.length() - 7, b_flag.length() - 6).equals("1")) {
			e.hypo = true;
		}
	}
}
