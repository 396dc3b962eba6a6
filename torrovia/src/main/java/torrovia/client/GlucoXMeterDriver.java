/*
 * Reads glucose readings from a GT-1910 meter over a serial port on a background thread. The
 * thread looks for the meter with searchAnalyser, trying the preferred port first and then any
 * port. It then reads characters until NAK, building each line from the characters between the
 * framing characters, and hands every line to _elabora, which fills the Fcr. After the first
 * parsed line the driver writes a 0x92 byte and from then on answers each ACK in a three-step
 * command cycle. Progress and errors go to msgString, and the count of accepted readings goes to
 * letti; both fields are shared with the superclass.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

/**
 * GlucoXMeterDriver model GT-1910.
 */
public class GlucoXMeterDriver extends GlucoCardDriver
{
	/**
	 * The three states of the command cycle. An ACK in action mode sends "R|", in address mode it
	 * sends "N|", and in data mode it sends the patient number as three hex digits and goes back
	 * to action mode; for example numPatient 10 gives right("000A",3) = "00A".
	 */
	static final int ACTION_RECEIVE_MODE = 0;
	static final int ADDRESS_TOKEN_RECEIVE_MODE = 1;
	static final int DATA_RECEIVE_MODE = 2;
	
	/**
	 * Expected meter serial. "guest" accepts any meter, and "GETSN" stops after the header line
	 * and puts the meter's serial in msgString.
	 */
	String serial;
	/**
	 * Read from the meter with _getUnit after each EOT.
	 */
	String unit;
	/**
	 * Result of _checkFlag for the last data record.
	 */
	int tipo;

	public GlucoXMeterDriver()
	{
		super( "GT-1910", 19200 ); 
	}
	public void ricevi(String serial)
	{
		ricevi(serial,null);
	}
	/**
	 * A non-empty port is searched first. If the meter is not found there, the search runs again
	 * with no preferred port.
	 */
	public void ricevi(String serial, String port)
	{
		this.serial = serial;
		this.firstPortSearch = port;
		this.oldMsgString = "";

		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run()
			{

				isRunning = true;
				// When an earlier receive thread is still alive, no new one starts. The call then
				// only updates serial, the port, and isRunning.
				if(ricezione == null || !ricezione.isAlive())
				{
					ricezione = new Thread()
					{
						public void run()
						{
							active = true;
							try
							{
								msgString = "SEARCHING";

								searchAnalyser();

								// A second search runs only if a preferred port was given and the
								// meter was not found.
								if ( ! finded && firstPortSearch != null && firstPortSearch.length() > 0)
								{
									firstPortSearch = null;
									searchAnalyser();
								}								

								msgString = "READ_0_" + porta;
								letti = 0;
								if(finded)
								{
									// Every pass ends by clearing isRunning and closing the port,
									// so a second pass happens only if isRunning is set again in
									// the meantime.
									while(isRunning) // Loop di attesa principale
									{
										try
										{
											boolean errore = false;
											
											String line = "";

											int mode = ACTION_RECEIVE_MODE;
											int numPatient = 0;
											char c;
											boolean remoteCommand = false;
											
											// jump counts how many characters to drop before text
											// is collected: one after STX and two after ETX or
											// ETB. Only characters that arrive while jump is 0 go
											// into the line.
											short jump = 1; // Comincia con STX > jump = 1

											Fcr fcr = new Fcr();
											
											// The session ends on NAK, or earlier when errore is
											// set.
											while(((c = _read() ) != NAK) )
											{
												switch(c)
												{
													case ETX:
													case ETB:
														jump = 2;
														break;		
													case STX:
														jump = 1;
														break;
													case '\r':
														break;
													case ACK:
														if(remoteCommand)
														{
															if (mode == ACTION_RECEIVE_MODE)
															{
																_writeMessage("R|");
																mode = ADDRESS_TOKEN_RECEIVE_MODE;
															}
															else if (mode == ADDRESS_TOKEN_RECEIVE_MODE)
															{
																_writeMessage("N|");
																mode = DATA_RECEIVE_MODE;
															}
															else if (mode == DATA_RECEIVE_MODE)
															{
																_writeMessage(CSString.right("000" + Integer.toHexString(numPatient).toUpperCase(), 3) + "|" );
																mode = ACTION_RECEIVE_MODE;
																numPatient++;
															}
														}
														break;
													case EOT:
														// On EOT the driver replies ENQ and blocks until the
														// meter answers ACK, then reads the unit.
														outputStream.write(ENQ);
														outputStream.flush();

														while((c = _read() ) != ACK);														

														unit = _getUnit();

														break;
													case '\n':
														// Once errore is true, _elabora is not called again.
														errore = ( errore ? true : _elabora(fcr,line));
														if(!errore)
														{
															line = "";

															// The 0x92 byte is written only once, after the
															// first line that parses without error. It turns on
															// remoteCommand, so later ACKs get replies.
															if (!remoteCommand)
															{
																// sblocca lo strumento
																outputStream.write(0x92);
																outputStream.flush();

																remoteCommand = true;
															}

															// For GETSN the driver stops after the header line.
															// It sets errore so that no results are sent, and
															// leaves the serial in msgString.
															if ( GlucoXMeterDriver.this.serial.equals("GETSN") )
															{
																isRunning = false;
																errore = true;
																msgString = fcr.serial;
															}
														}
														else
														{
															isRunning = false;
														}
														break;
													default:
														// While jump is above zero, each character is
														// dropped and jump counts down.
														if(jump==0) 
															line+=c;
														else 
															jump--;
												}
												if( errore )
												{
													break;
												}
											}
											// Results are sent only when no line failed, stamped
											// with the current time.
											if(!errore) // Finito
											{
												sendResults(new java.util.Date(), fcr);
												msgString = "FINISHED_" + letti + "_" + porta;
											}

											isRunning = false;
										}
										catch(Throwable t)
										{
											msgString = "#ERROR#";
											isRunning = false;
											t.printStackTrace();
										}
										finally
										{
											closeComm();
										}
									}
								}
								else // Error
								{
									msgString = "#NOT_FIND#";
								}
								active = false;
							}
							catch(Throwable t)
							{
								msgString = "#ERROR#";
								active = false;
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

	// This method is called during port search to check for the meter
	protected boolean sendAck(CommPortIdentifier id)
	{
		boolean b = false;

		try
		{
			// Opens the probed port with 8 data bits, 2 stop bits and no parity, at the driver's
			// baud rate.
			init("","S","",id.getName(),baudrate,SerialPort.DATABITS_8,SerialPort.STOPBITS_2,SerialPort.PARITY_NONE,"");
			System.out.println("Check Port->"+id.getName());
			openComm(false,true);
			
			// Sends STX to wake the meter, then allows up to 3 seconds for each read.
			outputStream.write(STX);
			outputStream.flush();
			
			serialPort.enableReceiveTimeout(3000);
			
			// Returns true only after an ENQ arrives and ACK is written back. If a read throws,
			// the port is closed and the method returns false.
			try
			{
				char c;
				
				//si aspetta una enquiry 
				//come pattern di inizio sequenza comunicazione seriale
				while((c=_read())!= ENQ);

				if(c == ENQ)
				{
					outputStream.write(ACK);
					
					outputStream.flush();
					b = true;
				}
				else
				{
					closeComm();	
				}
			}
			catch(Throwable t)
			{
				closeComm();
				t.printStackTrace();
			}
		}
		catch(Throwable t )
		{
			t.printStackTrace();
		}
		return b;
	}

	/**
	 * Each char goes out through write(int), which sends only its low byte. The stream is flushed
	 * once at the end.
	 */
	protected void _writeMessage( String message ) throws IOException
	{
		char[] messageChar = message.toCharArray();
		
		for( int i = 0; i < messageChar.length; i++)
			outputStream.write(messageChar[i]);
		
		outputStream.flush();
	}

	/**
	 * Returns true to stop the session, after setting msgString to the error, and false otherwise.
	 * In a header, the serial is the text after the first '-' in subfield 2: "AB-12345" gives
	 * "12345", and with no '-' indexOf gives -1 + 1 = 0, so the whole subfield is kept.
	 */
	protected boolean _elabora(Fcr fcr, String line)
	{
		System.out.println("linea->" + line);
		String[] campi = line.split("\\|");
		if( campi[0].equals("H") )
		{
			String[] subcampi = campi[4].split("\\^");
			
			fcr.serial = subcampi[2].substring(subcampi[2].indexOf("-")+1);
			if(!subcampi[0].equals(modello))
			{
				msgString= "#ERROR_WRONG_STRUMENT#";
				return true;
			}
			if(serial.equals("guest")) fcr.serial="guest";
			if(!fcr.serial.equals(serial)&&!serial.equals("GETSN"))
			{
				msgString="#ERROR_WRONG_SERIAL#_" + fcr.serial; 
				return true;
			}
		}
		else if (campi[0].equals("D"))
		{
			// Field 1 is a string of hex pairs. The reading is stored low byte first: "7800" gives
			// parseInt("0078",16) = 120 mg/dL. The date is built as yyyyMMddHHmm with the century
			// fixed at 20.
			String meas_l   = campi[1].substring( 0, 2);
			String meas_u   = campi[1].substring( 2, 4);
			String minute   = campi[1].substring( 4, 6);  // 00-59
			String hour     = campi[1].substring( 6, 8);  // 00-23
			String day      = campi[1].substring( 8,10);  // 01-31
			String month    = campi[1].substring(10,12);  // 01-12
			String year     = campi[1].substring(12,14);  // 00-99
			String flag     = campi[1].substring(14,16);

			String data = "20" + year + month + day + hour + minute;
			
			tipo = _checkFlag(flag);
			Fcr.Esame e = new Fcr.Esame();
			e.risultato = "" + Integer.parseInt(meas_u + meas_l, 16);
			e.dt_esame = _parseDate(data);
			e.um = "mg/dL";
			e.tipo = tipo;
			e.post_meal = _checkPostMeal(flag);

			if ( campi.length > 5)
			{
				e.dt_esame = _parseDate(data);
			}
			// A reading is counted and stored only if its type is CAMPIONE, its high byte is not
			// "FF", and its flag does not mark it deleted.
			if ((tipo == Fcr.CAMPIONE) && !meas_u.equals("FF") && !_checkDeleted(flag) )
			{
				letti++;
				msgString = "READ_" + letti + "_" + porta;
				fcr.addEsame(e);
			}
		}

		return false;
	}
}
