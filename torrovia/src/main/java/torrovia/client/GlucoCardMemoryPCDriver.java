/*
 * Reads or writes the serial number of a GT-1650 meter instead of downloading results. comunica
 * walks the serial ports, and on each one that answers the NAK/EOT handshake in sendNak it runs a
 * small state machine advanced by the meter's ACKs. Received text accumulates in linea, which
 * getSerialNumber returns after a read; setSerialNumber performs a write.
 */
package torrovia.client;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;

public class GlucoCardMemoryPCDriver extends GlucoCardDriver {
	public GlucoCardMemoryPCDriver() {
		super("GT-1650");
	}

	String linea = "";

	/**
	 * The serial argument matters only for a write, so the inherited field is passed just to fill
	 * the parameter.
	 */
	public String getSerialNumber() {
		linea = "";
		comunica(serial, 1);

		return linea;
	}

	public void setSerialNumber(String serial) {
		comunica(serial, 0);
	}

	/**
	 * Modes advanced by each ACK: action, address token, data, then write completed.
	 */
	static final int ACTION_RECEIVE_MODE = 0;
	static final int ADDRESS_TOKEN_RECEIVE_MODE = 1;
	static final int DATA_RECEIVE_MODE = 2;
	static final int WRITE_COMPLETED = 3;

	static final int WRITE = 0;
	static final int READ = 1;

	public void comunica(String serial, int command) {
		try {
			AccessController.doPrivileged(new PrivilegedAction() {

				public Object run() {
					Enumeration portList = CommPortIdentifier.getPortIdentifiers();
					while (portList.hasMoreElements()) {
						CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
						if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
							if (sendNak(id)) {
								try {
									char c;

									serialPort.enableReceiveTimeout(3000);
									int mode = ACTION_RECEIVE_MODE;
									boolean esci = false;
									// The first ACK sends R| or W| and the second sends S|. The
									// third sends CAN when reading, or the serial with |, CR and
									// LF when writing; the fourth then sends CAN and exits. LF
									// ends the exchange and NAK stops the loop.
									while ((c = _read()) != NAK) {
										switch (c) {
										case ACK:
											System.out.println("ACK");
											if (mode == ACTION_RECEIVE_MODE) {
												_writeMessage(((command == READ) ? "R" : "W") + "|");
												mode = ADDRESS_TOKEN_RECEIVE_MODE;
											} else if (mode == ADDRESS_TOKEN_RECEIVE_MODE) {
												_writeMessage("S|");
												mode = DATA_RECEIVE_MODE;
											} else if (mode == DATA_RECEIVE_MODE) {
												if (command == READ) {
													outputStream.write(CAN);
													outputStream.flush();
												} else {
													_writeMessage(serial + "|" + CR + LF);
													mode = WRITE_COMPLETED;
												}
											} else if (mode == WRITE_COMPLETED) {
												outputStream.write(CAN);
												outputStream.flush();
												esci = true;
											}

											break;
										case CR:
											System.out.println("CR");
											break;
										case NAK:
											System.out.println("NAK");
											break;
										case LF:
											System.out.println("LF");
											if (command == READ) {
												outputStream.write(CAN);
												outputStream.flush();
											}
											esci = true;
											break;
										default:
											linea += c;
											break;
										}

										if (esci) {
											break;
										}
									}

									if (c == NAK) {
										System.out.println("NAK");
									}

									// Keeps the text after the first '|', so A|B gives B.
									if (command == READ && linea.indexOf("|") != -1) {
										linea = linea.split("\\|")[1];
									}

									System.out.println("letto->" + linea);
								} catch (Throwable t) {
									t.printStackTrace();
								} finally {
									closeComm();
								}
							}
						}
					}

					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same port settings as sendAck but sends NAK, waits for EOT and answers ENQ, leaving
	 * the port open. On timeout it closes the port and returns false.
	 */
	protected boolean sendNak(CommPortIdentifier id) {
		boolean b = false;
		try {
			init("", "S", "", id.getName(), baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE, "");
			System.out.println("Check Port->" + id.getName());
			openComm(false, true);

			outputStream.write(NAK);
			outputStream.flush();

			char c;
			serialPort.enableReceiveTimeout(3000);
			try {
				while ((c = _read()) != EOT) {

				}

				if (c == EOT) {
					outputStream.write(ENQ);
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

	/**
	 * Writes each char through write(int), which sends only its low 8 bits, rather than encoding
	 * the string with the platform charset; each message is also logged.
	 */
	protected void _writeMessage(String message) throws IOException {
		System.out.println("message->" + message);
		char messageChar[] = message.toCharArray();
		for (int i = 0; i < messageChar.length; i++) {
			outputStream.write(messageChar[i]);
		}

		outputStream.flush();
	}
}
