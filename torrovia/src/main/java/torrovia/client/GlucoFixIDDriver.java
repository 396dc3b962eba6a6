/*
 * Reads glucose results from a meter on a serial port and hands them to sendResults. ricevi starts
 * a background thread that finds the port, retrying without the preferred port, and then reads
 * characters until NAK. Framing bytes are dropped, and the text up to each newline is parsed by
 * _elabora as a header (H), patient (P) or data (D) record. After the first good line it sends a
 * command byte, and each following ACK gets the next step of a request cycle that asks for records
 * by index. sendAck probes a port with an STX/ENQ/ACK exchange.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

public class GlucoFixIDDriver extends GlucoCardDriver {
	
  static final int ACTION_RECEIVE_MODE = 0;

  static final int ADDRESS_TOKEN_RECEIVE_MODE = 1;

  static final int DATA_RECEIVE_MODE = 2;

  /**
   * Serial requested by the caller: "GETSN" only reports the meter's serial, and "guest" accepts
   * any meter.
   */
  String serial;
  String unit;

  int tipo;

  public GlucoFixIDDriver() {
    super("V1meter", 19200);
  }

  public void ricevi(String serial) {
    ricevi(serial, null);
  }

  public void ricevi(final String serial, String port) {
    
  	this.serial = serial;
  	firstPortSearch = port;
    oldMsgString = "";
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

	              // If the search with a preferred port failed, it retries once with
	              // firstPortSearch cleared.
	              if (!finded && (firstPortSearch!=null && firstPortSearch.length() > 0)) {
	                firstPortSearch = null;
	                searchAnalyser();
	              }
	              
	              msgString = "READ_0_"+porta;
	              
	              letti = 0;
	              
	              if (!finded) {
	                msgString = "#NOT_FIND#";
	              
	              } else {
	      
	            		while (isRunning) {

					try {
						// jump counts the characters to drop before line text is collected;
						// starting at 1 drops the first character received.
						int jump=1;
						boolean errore=false;
						String line = "";
						char c;
						int mode = ACTION_RECEIVE_MODE;
						int numPatient=0;
						boolean remoteCommand=false;
						Fcr fcr = new Fcr();
						lettura:
						while((c=_read())!=NAK) {
							switch (c) {
							case STX:
								// STX drops the next character and ETX or ETB drop the next two,
								// so these framing bytes never reach line.
								jump=1;
								break;
							case ETX:
							case ETB: {
							    jump = 2;
								break;
							}
							case EOT: {
							    // On EOT it sends ENQ and waits for ACK before reading the unit.
							    outputStream.write(ENQ);
								outputStream.flush();
								while((c=_read())!=ACK) {}
								unit = _getUnit();
								break;
							}
							case '\n': {
								// Once errore is true, _elabora is not called again and the read
								// stops.
								errore = errore?true:_elabora(fcr, line);
								if (!errore) {
									line = "";
								if (!remoteCommand) {
								   // The byte 0x92 is sent once, after the first good line; from
								   // then on each ACK gets a request.
								   outputStream.write(0x92);
								   outputStream.flush();
								   remoteCommand=true;
								}
								// For "GETSN", errore is set so no results are sent, and msgString
								// carries the serial from the header.
								if (serial.equals("GETSN")) {
								    isRunning=false;
								    errore=true;
								    msgString=fcr.serial;
									break lettura;
								}
								} else {
									// termina per riconoscim. errore
								isRunning = false;
								break lettura;
								}
								break;
							}
							case ACK: {
								if (remoteCommand) {
									// Each ACK advances a three-step cycle: "R|", then "N|", then
									// the record index, then back to the start, with numPatient
									// rising by one each cycle.
									if (mode == ACTION_RECEIVE_MODE) {
										_writeMessage("R|");
										mode++;
									} else if (mode == ADDRESS_TOKEN_RECEIVE_MODE) {
										_writeMessage("N|");
										mode++;
									} else if (mode == DATA_RECEIVE_MODE) {
										// The upper-case hex of numPatient is appended to "000"
										// and passed through CSString.right with length 3; for 10
										// the input is "000A".
										_writeMessage(CSString.right("000"+Integer.toHexString(numPatient++).toUpperCase(), 3)+"|");
										mode = ACTION_RECEIVE_MODE;
									}
								}
								
								break;
							}
							case '\r': {
							    break;
							}
							default: {
								if (jump == 0) {
								    line+=c;
								} else 
								    jump--;
							}
							}
						}
						// Results are sent only when no error stopped the read; isRunning always
						// ends false, so the outer loop runs once.
						if (!errore) {
							sendResults(new Date(), fcr);
		                    msgString = "FINISHED_"+letti+"_"+porta;
						}
		                isRunning = false;
					} catch (Throwable t) {
						msgString="#ERROR#";
						isRunning = false;
						t.printStackTrace();
					} finally {
					  	closeComm();
			        }
	                    
	              } // while
	              
	    		}
	              active = false;
              }catch (Throwable t) {
	        	msgString="#ERROR#";
	        	t.printStackTrace();
	          }
            } // run
          }; // thread
          
          ricezione.start();
        
	      } // if controllo
        return null;
      } // run
	}); // PrivilegedAction

  } // ricevi

  /**
   * Opens the port with 8 data bits, 2 stop bits and no parity at the driver's baud rate, sends
   * STX, and answers ENQ with ACK. It returns true only after that ACK and leaves the port open;
   * on exceptions it closes the port and returns false.
   */
  protected boolean sendAck(CommPortIdentifier id) {
    boolean b = false;
    try {
      init("" ,"S" ,"" ,id.getName() ,baudrate ,SerialPort.DATABITS_8 ,SerialPort.STOPBITS_2 ,SerialPort.PARITY_NONE , "");
      System.out.println("Check Port->"+id.getName());
      openComm(false, true);
      outputStream.write(STX);
      outputStream.flush();
      serialPort.enableReceiveTimeout(3000);
      try {
        char c;
        while((c=_read())!=ENQ) {}
        if (c==ENQ) {
          outputStream.write(ACK);
          outputStream.flush();
          b=true;
        }  else {
		  closeComm();
	    }
      }catch (Throwable t) {
    	closeComm();
    	t.printStackTrace();
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return b;
  }


  /**
   * Sends each char as one byte through OutputStream.write(int), which keeps the low 8 bits, then
   * flushes once.
   */
  protected void _writeMessage(String message) throws IOException {
	char[] messageChar = message.toCharArray();
	for (int i=0;i<messageChar.length;i++) {
	    outputStream.write(messageChar[i]);
	}
	outputStream.flush();
  }

  /**
   * Returns true on an error that must stop reading, with msgString already set.
   */
  protected boolean _elabora(Fcr fcr, String line) {
	System.out.println("linea->"+line);
	String[] campi = line.split("\\|");
	
	if (campi[0].equals("H")) {
		// Header field 4 splits on '^': part 0 is the model and must equal modello. The serial is
		// part 2 after its first '-', with any "SN " prefix removed; with no '-', indexOf gives -1
		// and the whole part is kept.
		String[] subcampi=campi[4].split("\\^");
		fcr.serial=subcampi[2].substring(subcampi[2].indexOf("-")+1);
		if (fcr.serial.startsWith("SN ")) {
			fcr.serial = fcr.serial.substring(3);
		}

		if (!subcampi[0].equals(modello)) {
			msgString = "#ERROR_WRONG_STRUMENT#";
			return true;
		}
		
		if (serial.equals("guest")) {
			fcr.serial = "guest";
		}
		// A serial mismatch ends the read unless only the serial was requested.
		if (!fcr.serial.equals(serial) && !serial.equals("GETSN")) {
			msgString = "#ERROR_WRONG_SERIAL#_"+fcr.serial;
			return true;
		}
	} else if (campi[0].equals("P")) {
		// record paziente: nessun dato da leggere
	} else if (campi[0].equals("D")) {
		// Field 1 holds two-character hex pairs in this order: low and high byte of the value,
		// minute, hour, day, month, year and flag. The date text is built with the century "20".
		String meas_l=campi[1].substring(0, 2);
		String meas_u=campi[1].substring(2, 4);
		String minute=campi[1].substring(4, 6);
		String hour=campi[1].substring(6, 8);
		String day=campi[1].substring(8, 10);
		String month=campi[1].substring(10, 12);
		String year=campi[1].substring(12, 14);
		String flag=campi[1].substring(14, 16);
		String data="20"+year+month+day+hour+minute;
		
		tipo=_checkFlag(flag);
		
	  	Fcr.Esame e = new Fcr.Esame();

	    // The high byte comes before the low byte: meas_l "7B" with meas_u "00" gives "007B",
	    // which is 123.
	    e.risultato = ""+Integer.parseInt(meas_u+meas_l, 16);
	    e.dt_esame = _parseDate(data);
	  	e.um = "mg/dL";
	    e.tipo = tipo;
	    e.post_meal = _checkPostMeal(flag);

		if (campi.length>5) {
			e.dt_esame = _parseDate(data);
		}
		// Only patient samples whose high byte isn't "FF" and that aren't deleted are kept.
		if (tipo==Fcr.CAMPIONE && !meas_u.equals("FF") && !_checkDeleted(flag)) {
		  letti++;
		  msgString = "READ_"+letti+"_"+porta;
	      fcr.addEsame(e);
		}
	}
	return false;
  }


 }
