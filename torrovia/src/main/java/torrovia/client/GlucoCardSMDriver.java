/*
 * Reads glucose results from a meter over USB HID and hands them to sendResults. ricevi starts a
 * background thread unless one is still alive. The thread finds the device with searchAnalyser,
 * exchanges fixed-size packets with it, checks the meter's serial against the one requested, and
 * then fetches a record count and each record in turn. Each record goes through _elabora, which
 * decodes a fixed-width line into an Fcr.Esame, using the flag helpers to read two hex digits as
 * bits. Progress and outcome are reported through msgString, and letti counts the results kept.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;

public class GlucoCardSMDriver extends GlucoCardDriver {

  /**
   * Size of every packet written and of the reply buffer; every read waits up to 500 ms.
   */
  static final int PACKET_LENGTH=64;

  static final int ACTION_RECEIVE_MODE = 0;

  static final int ADDRESS_TOKEN_RECEIVE_MODE = 1;

  static final int DATA_RECEIVE_MODE = 2;

  /**
   * Serial requested by the caller: "GETSN" only reports the meter's serial, and "guest" accepts
   * any meter.
   */
  String serial;
  String unit;

  HidDevice deviceSM;
  private HidServices hidServices;

  /**
   * Record type of the last line parsed, taken from the lowest flag bit.
   */
  int tipo;
  
  public GlucoCardSMDriver() {
    this("V1meter");
  }

  public GlucoCardSMDriver(String modello) {
    super(modello, 19200);
  }
  
  public void ricevi(String serial) {
    ricevi(serial, null);
  }

  /**
   * Looks up one HID device by the given vendor and product ids with no serial-number filter. On
   * success it sets finded, keeps the device and reports the port as "USB"; exceptions are printed
   * and leave finded false.
   */
  public void searchAnalyser() {
	  try { 
		  finded = false;
		  hidServices = HidManager.getHidServices();

		  HidDevice glucocard = hidServices.getHidDevice(3835, 0x18, null);
	
		  if (glucocard!=null){
	      	finded = true;
	      	deviceSM = glucocard;
	    	porta="USB";
	      }        
	    }catch (Exception e) {e.printStackTrace();}    
  }
  
  public void ricevi(final String serial, String port) {
    
  	this.serial = serial;
  	firstPortSearch = port;
    oldMsgString = "";
    // Runs under this code's own permissions, so callers with fewer rights can still start the
    // thread and reach the device.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        isRunning = true;
				System.out.println("ricezione->"+ricezione);
        // If a reading thread is still alive, the call only resets the fields above and starts
        // nothing new.
        if (ricezione == null || !ricezione.isAlive()) {
          
          ricezione = new Thread() {
            
            public void run() {
            	active = true;
              try { 
	              msgString = "SEARCHING";
	                
	              searchAnalyser();
	              
	              msgString = "READ_0_"+porta;
	              
	              letti = 0;
	              
	              if (!finded) {
	                msgString = "#NOT_FIND#";
	              } else {
	      
	            		// Both the success path and the catch set isRunning false, so the loop
	            		// reads the meter once and the finally closes the device after that pass.
	            		while (isRunning) {
  
						try {
							
							
							String line = "";

							Fcr fcr = new Fcr();
							
						      byte[] data = new byte[PACKET_LENGTH];
						      byte[] message=new byte[PACKET_LENGTH];
						      // Handshake: an ENQ packet and then "COMMAND", each followed by a
						      // reply read into data that is not checked.
						      message[0] = ENQ;
						      deviceSM.write(message, PACKET_LENGTH, (byte) 0x00);
						      deviceSM.read(data, 500);
						      
						      deviceSM.write("COMMAND".getBytes(), PACKET_LENGTH, (byte) 0x00);
						      deviceSM.read(data, 500);
						      
						      deviceSM.write("R003|".getBytes(), PACKET_LENGTH, (byte) 0x00);
						      deviceSM.read(data, 500);
						      String serial_read = new String(data);
						      // The serial is the text before the first pipe, trimmed; a reply
						      // without a pipe throws and ends as "#ERROR#".
						      serial_read=serial_read.substring(0, serial_read.indexOf("|")).trim();
						      
			                  if (GlucoCardSMDriver.this.serial.equals("GETSN")) {	   		
			                  	msgString=serial_read;
			                  } else { 
			                    // Replacing the read serial makes the comparison below match for
			                    // any meter.
			                    if (GlucoCardSMDriver.this.serial.equals("guest")) {
			                      serial_read = "guest";
			                    }
			                   
			                    if (!serial_read.equals(GlucoCardSMDriver.this.serial)) {
			                  	  msgString = "#ERROR_WRONG_SERIAL#_"+serial_read;
			                    } else {
			  						fcr.serial = serial_read;
			  					    deviceSM.write("R100|".getBytes(), PACKET_LENGTH, (byte) 0x00);
								    deviceSM.read(data, 500);
			                    
								    String response= new String(data);
								    // R100 returns the record count before its pipe; a non-number
								    // throws and ends as "#ERROR#", while zero records still sends
								    // an empty result.
								    int num=Integer.parseInt(response.substring(0, response.indexOf("|")));
								    for (int i=0; i<num; i++) {
								        // Requests record i with R102, an index built from "00"+i
								        // through CSString.right with length 3, and a pipe.
								        String index="R102"+CSString.right("00"+i, 3)+"|";
								        deviceSM.write(index.getBytes(), PACKET_LENGTH, (byte) 0x00);
									    		deviceSM.read(data, 500);
									    		line = new String(data);
								    		
								    		_elabora(fcr, line);
									}
								    sendResults(new Date(), fcr);
			                    msgString = "FINISHED_"+letti+"_"+porta;
			                    System.out.println("msgString->"+msgString);
								}
			                  }
			                    
			                
			                isRunning = false;
					} catch (Throwable t) {
						msgString="#ERROR#";
						isRunning = false;
						t.printStackTrace();
					} finally {
					  	deviceSM.close();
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

   protected boolean _elabora(Fcr fcr, String line) {
   System.out.println("linea->"+line);
	// Fixed-width record: chars 0-3 hold the value, 4-13 the date as yyMMddHHmm, and 14-15 the
	// flag as two hex digits; a non-hex flag throws and ends the read as "#ERROR#".
	String result=line.substring(0, 4);
  	String data=line.substring(4, 14);
  	String flag=line.substring(14, 16);
  	
  	tipo=_checkFlag(flag);
  	Fcr.Esame e = new Fcr.Esame();
  	_checkAllFlags(flag, e);
  	result=_checkRange(result);
    e.risultato = result;
    e.dt_esame = _parseDate(data);
  	e.um = "mg/dL";
    e.tipo = tipo;
	
	// Only patient samples not marked deleted are counted and added; control and deleted results
	// are parsed and dropped. The result is always false and the caller ignores it.
	if (tipo==Fcr.CAMPIONE && !_checkDeleted(flag)) {
	  letti++;
	  msgString = "READ_"+letti+"_"+porta;
      fcr.addEsame(e);
	}
	
	return false;
  }

  /**
   * Numeric values below 20 become "LO" and values above 600 become "HI"; for example, "0015"
   * parses to 15.0 and gives "LO". Non-numeric text is returned unchanged.
   */
  private String _checkRange(String result) {
	try {
		double d=Double.parseDouble(result);
		if (d<20) return "LO";
		if (d>600) return "HI";
	} catch (Exception e){
		
	}
	return result;
  }

  SimpleDateFormat sdf=new SimpleDateFormat("yyMMddHHmm");

  /**
   * Returns null when the text doesn't fit the pattern, leaving the result without a date.
   */
  protected java.sql.Date _parseDate(String data) {
    java.sql.Date dt = null;
    try {
      dt = new java.sql.Date(sdf.parse(data).getTime());
    } catch (Exception ex) {
    	ex.printStackTrace();
    }
    return dt;
  }
  
  
  protected boolean _checkDeleted(String flag) {
    // Bits 1 and 2 mark deletion: flag "02" gives binary "10", whose second character from the
    // right is 1, so the record is deleted. Flag "00" gives "0", so neither check runs.
    String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
    if (b_flag.length()>1 && b_flag.substring(b_flag.length()-2, b_flag.length()-1).equals("1"))
      return true;
    if (b_flag.length()>2 && b_flag.substring(b_flag.length()-3, b_flag.length()-2).equals("1"))
      return true;
    return false;
  }
  
  /**
   * Flag "01" gives binary "1", so the record is CONTROLLO; any flag with bit 0 clear stays
   * CAMPIONE.
   */
  protected int _checkFlag(String flag) {
    int i=Fcr.CAMPIONE;
    
    String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
    // verifico il flag sul bit meno significativo
    if (b_flag.length()>0 && b_flag.substring(b_flag.length()-1).equals("1")) {
      i = Fcr.CONTROLLO;
    }
    
    return i;
  }
  
  /**
   * Sets markers from bits 3, 4, 5 and 7: flag "08" gives "1000", whose fourth character from the
   * right is 1, so pre_pasto is set. Clear bits leave the fields unchanged.
   */
  protected void _checkAllFlags(String flag, Fcr.Esame e) {
    String b_flag = Integer.toBinaryString(Integer.parseInt(flag, 16));
    if (b_flag.length()>3 && b_flag.substring(b_flag.length()-4, b_flag.length()-3).equals("1"))
      e.pre_pasto=true;
    if (b_flag.length()>4 && b_flag.substring(b_flag.length()-5, b_flag.length()-4).equals("1"))
      e.post_pasto=true;
    if (b_flag.length()>5 && b_flag.substring(b_flag.length()-6, b_flag.length()-5).equals("1"))
      e.hypo=true;
    if (b_flag.length()>7 && b_flag.substring(b_flag.length()-8, b_flag.length()-7).equals("1"))
       e.bedtime=true;
   } 

}
