/*
 * Reads stored glucose readings from a meter on a serial port and hands them to the driver
 * framework. ricevi starts one background thread that runs searchAnalyser to find a port whose
 * device echoes a probe byte. It then calls _readSerial to compare the device serial with the
 * requested one, reads a record count, and walks the records one by one, turning each into an
 * Fcr.Esame that goes out through sendResults. Progress and outcome are published as strings in
 * msgString, which getReaded returns for polling. The port opened by a successful probe stays open
 * through all reads and is closed in the thread's finally block.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.EOFException;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GlucoMenReadyDriver extends Driver {

  /**
   * Set true by ricevi and false by stop.
   */
  boolean isRunning;
  /**
   * The single receive thread; ricevi starts a new one only when this is null or has finished.
   */
  Thread ricezione;

  String fs = System.getProperty("file.separator");
  /**
   * Status polled through getReaded: SEARCHING_<port> while probing, READ_<n>_<port> during reads,
   * FINISHED_<n>_<port> on success, or one of the #...# markers on failure.
   */
  String msgString;

  static final char SOH = 0x01;
  static final char STX = 0x02;
  static final char ETX = 0x03;
  static final char EOT = 0x04;
  static final char ENQ = 0x05;
  static final char ACK = 0x06;
  static final char ETB = 0x17;
  static final char LF = '\n';
  static final char CR = '\r';
  static final char NAK = 0x0F;

  /**
   * Message kinds for the tpMessage argument of _elabora.
   */
  static final int HEADER = 0;
  static final int RESULTS = 1;

  public GlucoMenReadyDriver() {

    // The console is txtConsole in a scroll pane above an empty, right-aligned button row.
    this.jpConsole = new JPanel(new BorderLayout());
    jpConsole.add(new JScrollPane(txtConsole), BorderLayout.CENTER);
    JPanel jpButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    jpConsole.add(jpButtons, BorderLayout.SOUTH);
  }

  /**
   * Name of the port that answered the probe; stays "" until one is found.
   */
  String porta = "";
  /**
   * Reset at the start of every search and set once a port answers the probe.
   */
  boolean finded = false;

  /**
   * Probes serial ports in enumeration order and stops at the first one that echoes, leaving it
   * open and its name in porta; exceptions are printed and end the search with finded unchanged.
   */
  public void searchAnalyser() {

    String linea = "";
    finded = false;
    try {
        System.out.println("1");
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
          CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
          System.out.println("cerco su->"+ id.getName());

              /*
               * date di default sulla porta-> 9600,8,1, ninguno,ninguno
               */

              if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
            		  System.out.println("cerco su->"+ id.getName());
            		  // With a preferred port set, every other port is skipped; ricevi repeats the
            		  // search with the preference cleared if this pass finds nothing.
            		  if(firstPortSearch!=null && firstPortSearch.length()>0  && !firstPortSearch.equals(id.getName()))
            			  continue;
            		  if(id.getName().toLowerCase().indexOf("bluetooth")!=-1)
            			  continue;
            		  System.out.println("passato");
                msgString = "SEARCHING_" + id.getName();
                System.out.println("2");
                // A non-empty reply means the probe succeeded and the port was left open, so later
                // reads reuse this connection.
                if ((linea = _receiveEcho(id)).length() > 0) {
                  finded = true;
                  porta = id.getName();
                  
                  break;
                }
                System.out.println("3");
              }

        }

      } catch (Exception e) {
        e.printStackTrace();
      }

    return;
  }

  /**
   * Each int is sent as one byte, since OutputStream.write(int) keeps only the low 8 bits, and the
   * stream is flushed after every byte.
   */
  protected void _write(int [] buf) throws Throwable {
	    for(int i=0;i<buf.length;i++){
	    	outputStream.write(buf[i]);
	        outputStream.flush();
	    }
	 }
  
  /**
   * Opens the port at 9600 baud, 8 data bits, 1 stop bit, no parity, with a 5 second receive
   * timeout, and returns "trovato" if the device echoes the probe, or "" otherwise.
   */
  protected String _receiveEcho(CommPortIdentifier id) {

    String linea = "";
    try{
    	init("","S","",id.getName(),9600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE,"");
    	
      System.out.println("Check Port->" + id.getName());
      openComm(false, true);
      serialPort.enableReceiveTimeout(5000);
      
      try {
    	  	  _write(new int []{0x80});
			
			// lo strumento risponde con l'eco del byte inviato
			int c = unsignedByteToInt(_read());
			if(c==0x80)
				linea = "trovato";
			// These two bytes are only drained and logged; if they don't arrive in time, _read
			// throws and the catch closes the port.
			System.out.println(">" + _read() + "<-");
			System.out.println(">" + _read() + "<-");
			// The port is closed only on failure; on success it stays open for ricevi.
			if (linea.length() == 0) closeComm();
			
        System.out.println("linea->" + linea);

		} catch (Throwable t) {
			 closeComm();
			 linea = "";
			t.printStackTrace();
		}
    } catch (Throwable t) {
		t.printStackTrace();
	}
    return linea;
  }

  JPanel jpConsole;

  @Override
  public Component getConsole() {

    return jpConsole;
  }

  @Override
  public void start() throws Throwable {
  }

  

  boolean searching = true;
  int letti = 0;
  /**
   * Pattern for the 14-digit timestamps built in ricevi, such as "20240305143000".
   */
  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
  /**
   * serial is the expected device serial given to ricevi; firstPortSearch is the optional port to
   * try first.
   */
  String serial, firstPortSearch;
  String um;
  int tipo;

      public String getReaded(){
       
    return msgString;
  }

  /**
   * Returns one byte from the port. A -1 from read (end of stream, receive timeout, or a swallowed
   * SocketException) becomes EOFException while the driver is active and InterruptedException
   * otherwise.
   */
  protected byte _read() throws Throwable {
    int rv = -1;
    try {
      rv = inputStream.read();
    } catch (SocketException ex) {
    }
    if (rv == -1) {
      if (active) {
        throw new EOFException("Serial port timeout on " + id_strumento);
      }
      throw new InterruptedException();
    }
    return (byte) rv;
  }

  /**
   * Returns null when the string doesn't match sdf, after printing the stack trace.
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

  @Override
  public void stop() throws Throwable {

    isRunning = false;
    System.out.println("stoppo il driver");

  }

  public void ricevi(String serial) {
	  ricevi(serial,null);
  }
  /**
   * Stores the expected serial and preferred port, then starts the receive thread inside a
   * privileged block. A serial of "guest" accepts any device, and "GETSN" only reports the device
   * serial.
   */
  public void ricevi(String serial,String port) {
    this.serial = serial;
    this.firstPortSearch = port;

    AccessController.doPrivileged(new PrivilegedAction() {

      @Override
      public Object run() {
        isRunning = true;
        // A call made while the thread is still alive only updates serial, firstPortSearch and
        // isRunning.
        if ((ricezione == null) || !ricezione.isAlive()) {
          ricezione = new Thread() {

            @Override
            public void run() {
              active = true;
              try {
                Fcr fcr = new Fcr();

                msgString = "SEARCHING";
                System.out.println("prima cerco->"+firstPortSearch);
                searchAnalyser();

                System.out.println("trovato?->"+finded);
                if(!finded && firstPortSearch!=null && firstPortSearch.length()>0){
                	 System.out.println("cerco ancora");
                	
                	firstPortSearch = null;
                	searchAnalyser();
                    
                }
                msgString = "READ_0_" + porta;

                if (finded) {

                  String serial = _readSerial();
                  fcr.serial = serial;

                  if (GlucoMenReadyDriver.this.serial.equals("guest"))
                    fcr.serial = "guest";

                  // For "GETSN" the device serial itself becomes msgString, and nothing is read.
                  if (GlucoMenReadyDriver.this.serial.equals("GETSN")) {
                    msgString = serial;
                    return;

                  } else if (!fcr.serial.equals(GlucoMenReadyDriver.this.serial)) {
                    // The status carries the serial the device reported.
                    msgString = "#ERROR_WRONG_SERIAL#"+"_"+fcr.serial;
                    return;
                  }
                  System.out.println("serial->" + serial);

                }

                letti = 0;

                if (finded) {
                  
                	// Reads the low byte of the record count. The first reply byte is discarded,
                	// and the next two each give their last hex digit, so replies 0x13 then 0x2C
                	// give "3"+"c" = "3c".
                	_write(new int[]{0x8b, 0x11, 0x20, 0x18, 0x26, 0x10, 0x21});
                    _read();
                	String count_lsb = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                    
                	
                	_write(new int[]{0x8b, 0x11, 0x20, 0x18, 0x27, 0x10, 0x21});
                	_read();
                	String count_msb = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                    	
                	// Example: msb "01" and lsb "2c" give "012c", which is 300 records.
                	int count = Integer.parseInt(count_msb+count_lsb,16);
                	System.out.println("count1->" + count);
                	// Records are read from this address upward, 8 apart.
                	int address = 0xe200;
                	int c=0;
                	String anno="";
                	while(true){
                		
                		String hexAddress = Integer.toHexString(address);
                		// The four hex digits of the address become four command bytes, prefixed
                		// alternately with 1 and 2: 0xe208 gives "e208", so a1=0x1e, a2=0x22,
                		// a3=0x10, a4=0x28. This needs the address to have exactly four hex
                		// digits.
                		int a1 = Integer.parseInt("1"+hexAddress.substring(0,1),16);
                		int a2 = Integer.parseInt("2"+hexAddress.substring(1,2),16);
                		int a3 = Integer.parseInt("1"+hexAddress.substring(2,3),16);
                		int a4 = Integer.parseInt("2"+hexAddress.substring(3,4),16);
                    
                		_write(new int[]{0x8b, a1, a2, a3, a4, 0x10, 0x28});
                		_read();
                		anno = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		// Example: "18" is 24, giving "2024"; "ff" is 255, giving "20255" cut to
                		// "0255", the marker tested below.
                		anno = CSString.right("20"+Integer.parseInt(anno,16),4);
                		_read();
                		String mese = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		// Pads to two digits: 5 gives "005" cut to "05"; the same holds for the
                		// day and time fields.
                		mese = CSString.right("00"+Integer.parseInt(mese,16),2);
                		_read();
                		String giorno = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		giorno = CSString.right("00"+Integer.parseInt(giorno,16),2);
                		_read();
                		String ore = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		ore = CSString.right("00"+Integer.parseInt(ore,16),2);
                		_read();
                		String minuti = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		minuti = CSString.right("00"+Integer.parseInt(minuti,16),2);
                		_read();
                		String secondi = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		secondi = CSString.right("00"+Integer.parseInt(secondi,16),2);
                		_read();
                		String lsbris = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		_read();
                		String msbris = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
                		
                		// Example: msb "00" and lsb "7b" give 123, which becomes "00123" cut to
                		// "0123".
                		int ris = Integer.parseInt(msbris+lsbris,16);
                		String risultato = CSString.right("00"+ris,4);
                		
                		System.out.println("risultato->"+risultato);
                		c++;
                		address = address + 8;
                    	
                		Fcr.Esame e = new Fcr.Esame();
                        e.risultato = risultato;
                        e.dt_esame = _parseDate(anno + mese + giorno +
                            ore + minuti + secondi);
                        e.um = "mg/dL";
                        e.tipo = Fcr.CAMPIONE;
                        // Records carrying the year marker or a result of 10000 or more are built
                        // but neither added nor counted.
                        if(anno.equals("0255") || ris>=10000){
                        	//errore
                        }else{
                        	fcr.addEsame(e);
                            letti++;
                            msgString = "READ_" + letti + "_" + porta;
                        }
                        
                		// c counts every record read, while letti counts only those kept. The test
                		// comes after the read, so at least one record is read even when count is
                		// 0.
                		if(anno.equals("0255")|| c>=count){
                    		break;
                    	}
                	}
                	
                	// Results are sent even when no record was kept.
                	sendResults(new java.util.Date(), fcr);
                	msgString = "FINISHED_" + letti + "_" + porta;
                	
                } else {
                  msgString = "#NOT_FIND#";
                }

                active = false;
              } catch (Throwable t) {
                msgString = "#ERROR#";
                t.printStackTrace();
              } finally {
                // Runs on every exit, including the GETSN and wrong-serial returns.
                closeComm();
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
   * Sleeps for the given time, ignoring interruption.
   */
  private void _attendi(long millis) {
    try {
      Thread.sleep(millis);
    }catch(Exception exc) {
    }
  }

  /**
   * Sends the serial query, then reads eight values. Each is preceded by a discarded byte and
   * built from the low hex digit of two bytes. Each msb+lsb pair forms a 16-bit number: the first
   * is used as a character code, and the other three are written in decimal after right("00"+n,4),
   * so 0x0041 gives "A" and 1234 gives "1234".
   */
  protected String _readSerial() throws Throwable {

	  _write(new int []{0x8b, 0x11, 0x20, 0x13, 0x24, 0x10, 0x28});
	  _read();
	  String lsb1 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String msb1 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String lsb2 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String msb2 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String lsb3 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String msb3 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String lsb4 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  _read();
	  String msb4 = CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1)+CSString.right(Integer.toHexString(unsignedByteToInt(_read())),1);
	  
	  
	  String serial = new String(new char[]{(char)Integer.parseInt(msb1+lsb1,16)}) +  
			  CSString.right("00"+Integer.parseInt(msb2+lsb2,16),4)+
			  CSString.right("00" +Integer.parseInt(msb3+lsb3,16),4)+
			  CSString.right("00" +Integer.parseInt(msb4+lsb4,16),4);

    return serial;
  }

  /**
   * Undoes Java's signed byte, so -128 becomes 128.
   */
  public int unsignedByteToInt(byte b) {
	    return (int) b & 0xFF;
	}
  /**
   * Decodes a packed message into fcr. HEADER sets the serial, and RESULTS adds one exam per
   * 13-character record. It returns false in both cases.
   */
  protected boolean _elabora(Fcr fcr, String line, int tpMessage) {

    System.out.println("linea->" + line);
    char[] arr_s = line.toCharArray();
    switch (tpMessage) {
      case HEADER:
        long serial_str = (long) arr_s[4] << 24 | (long) arr_s[3] << 16 |
            (long) arr_s[2] << 8 | (long) arr_s[1] << 0;
        // fcr.serial takes the serial field given to ricevi.
        fcr.serial = serial;
        break;
      case RESULTS:
        // The first character is dropped, and the rest must be whole 13-character records, or
        // substring throws StringIndexOutOfBoundsException.
        line = line.substring(1);
        long risultato;
        int hour, minute, day, month, year, status;
        System.out.println("ll->" + line.length());
        while (line.length() > 0) {
          arr_s = line.substring(0, 13).toCharArray();
          if (arr_s.length == 0) {
            break;
          }
          // Little-endian: chars 0x7B and 0x00 give 123.
          risultato = (long) arr_s[1] << 8 | (long) arr_s[0] << 0;
          hour = arr_s[2];
          minute = arr_s[3];
          day = arr_s[4];
          month = arr_s[5];
          year = arr_s[6];
          status = arr_s[11];
          Calendar dt_esame = Calendar.getInstance();
          // The year is stored as an offset from 2000 (24 gives 2024), and the 1-based month is
          // shifted to Calendar's 0-based month.
          dt_esame.set(Calendar.YEAR, 2000 + year);
          dt_esame.set(Calendar.MONTH, month - 1);
          dt_esame.set(Calendar.DAY_OF_MONTH, day);
          dt_esame.set(Calendar.HOUR_OF_DAY, hour);
          dt_esame.set(Calendar.MINUTE, minute);
          dt_esame.set(Calendar.SECOND, 0);

          Fcr.Esame e = new Fcr.Esame();
          System.out.println("status->" + status);
          // Status below 64 is a sample and is counted in letti, 64 to 127 is a control, and 128
          // or more is skipped without adding an exam.
          if (status < 64) {
            e.tipo = Fcr.CAMPIONE;
            letti++;
            msgString = "READ_" + letti + "_" + porta;
          }
          else if (status >= 64 && status < 128) {
            e.tipo = Fcr.CONTROLLO;
          }
          else {
            line = line.substring(13);
            continue;
          }

          e.dt_esame = new Date(dt_esame.getTime().getTime());
          e.risultato = "" + risultato;
          e.um = "mg/dL";
          System.out.println(e.tipo == Fcr.CAMPIONE ? "CAMPIONE " : "CONTROLLO ");
          System.out.println("rismmol->" + (risultato / 18) + "  risultato->" +
                             risultato + " il " +
                             sdf.format(dt_esame.getTime()));

          fcr.addEsame(e);
          line = line.substring(13);
        }
        break;
    }

    return false;
  }
}
