/*
 * Driver for a meter that speaks a text protocol with '|'-separated fields, also used with the
 * "GT-1810" model name through its subclass. sendAck probes a port by sending STX, waiting for ENQ
 * and answering ACK, and leaves the port open on success. ricevi runs one background thread that
 * searches for the meter, reads a header line and checks its model and serial in _elabora. The
 * thread then sends "W|", "V|" and "1|" and reads the unit, each step gated by an ACK from the
 * meter. Records are then requested by hex index until the meter answers NAK, and the collected
 * samples go to sendResults.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

public class GlucoMeter1820Driver extends GlucoCardDriver {
	
    // MODE CONSTANTS
    static final int ACTION_RECEIVE_MODE = 0;
    static final int ADDRESS_TOKEN_RECEIVE_MODE = 1;
    static final int DATA_RECEIVE_MODE = 2;
	
	
	/**
	 * unit is filled from _getUnit during the handshake; serial is the caller's expected serial,
	 * or "guest" or "GETSN".
	 */
	String unit;
	String serial;
    int tipo;
    
	
	/**crea driver gt1820.*/
	public GlucoMeter1820Driver() {
		// The model name is compared with the header's model field in _elabora.
		super("GT-1820", 9600);
	}
	
	/**crea driver specifico.
	 * @param modello
	 */
	public GlucoMeter1820Driver(String modello) {
		super(modello, 9600);
	}
	
	public void ricevi(String serial) {
        this.ricevi(serial, null);
    }
	
	public void ricevi(String serial, String port) {
        this.serial = serial;
        // If a search with this port finds nothing, the thread clears it and runs a second search.
        firstPortSearch=port;
        oldMsgString="";
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                isRunning = true;
                // Only one receiving thread runs at a time.
                if ((ricezione == null) || (!ricezione.isAlive())) {
                    ricezione = new Thread() {

                        public void run() {
                            active = true;
                            long currentTime=System.currentTimeMillis();
                            try {
                                char c;
                                msgString = "SEARCHING";
                                searchAnalyser();
                                
                                if (!finded && firstPortSearch!=null && firstPortSearch.length()>0) {
                                	firstPortSearch=null;
                                	searchAnalyser();
                                }
                                
                                msgString = "READ_0_" + porta;
                                letti = 0;
                                if (!finded) {
                                    msgString = "#NOT_FIND#";
                                } else {
                                    // Every path through the body clears isRunning or returns, so
                                    // the loop makes a single pass.
                                    while (isRunning) {
                                        try {
                                            boolean errore = false;
                                            StringBuffer linea = new StringBuffer();
                                            Fcr fcr = new Fcr();
                                            
                                            // The first line is only echoed to stdout.
                                            while ((c = _read()) != '\n') {
                                                System.out.print(c);
                                            }
                                            
                                            outputStream.write(NAK);
                                            outputStream.flush();
                                            
                                            while ((c = _read()) != '\n') {
                                            	linea.append(c);
                                            }
                                            
                                            // The first two characters are dropped so that the
                                            // text starts at the record type field.
                                            errore = errore ? errore : _elabora(fcr, linea.toString().substring(2));
                                            if (errore) {
                                                isRunning = false;
                                                break;
                                            }
                                            
                                            linea.setLength(0);
                                                                                        
                                            outputStream.write(0x92);
                                            outputStream.flush();
                                            
                                            
                                            while ((c = _read()) != EOT) {}
                                            
                                            // "GETSN" mode stops after the header and reports the
                                            // meter's serial as msgString; the finally block still
                                            // closes the port.
                                            if(serial.equals("GETSN")){
                                            	isRunning = false;
                                            	msgString = fcr.serial;
                                            	active = false;
                                            	return;
                                            }
                                            
                                            // From here on, each command is sent only after the
                                            // meter answers ACK.
                                            outputStream.write(ENQ);
                                            outputStream.flush();
                                            
                                            while ((c = _read()) != ACK) {}
                                            _writeMessage("W|");
                                            
                                            while ((c = _read()) != ACK) {}
                                            _writeMessage( "V|");
                                            
                                            while ((c = _read()) != ACK) {}
                                            _writeMessage("1|");
                                            
                                            while ((c = _read()) != ACK) {}
                                            unit = _getUnit();
                                            
                                            
                                            while ((c = _read()) != ACK) {}
                                            
                                            int idx=0;
                                            do{
                                            	_writeMessage("R|");
                                                while ((c = _read()) != ACK) {}
                                                _writeMessage("N|");
                                                while ((c = _read()) != ACK) {}
                                                // The record index is the uppercase hex of idx with
                                                // a "000" prefix, cut by CSString.right to 3
                                                // characters, then "|".
                                                _writeMessage(CSString.right("000" + Integer.toHexString(idx).toUpperCase(),3) + "|");
                                                // NAK as the first reply character ends the
                                                // enumeration. Any other character starts the record
                                                // line.
                                                if((c = _read())==NAK)break;
                                                else linea.append(c);
                                                while ((c = _read()) != '\n') linea.append(c);
                                                while ((c = _read()) != ACK) {}
                                                errore = errore ? errore : _elabora(fcr, linea.toString());
                                                if (errore) {
                                                    isRunning = false;
                                                    break;
                                                }
                                                linea.setLength(0);
                                                idx++;
                                            }while(true);
                                            // Also reached after an error break inside the record
                                            // loop.
                                            sendResults(new Date(), fcr);
                                            msgString = "FINISHED_" + letti + "_" + porta;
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
	
	@Override
    protected boolean sendAck(CommPortIdentifier id) {
        boolean b = false;
        try {
            // Probe settings are the constructor's baud rate, 8 data bits, 2 stop bits, no parity.
            init("", "S", "", id.getName(), baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE, "");
			System.out.println("Check Port->"+ id.getName());             
			openComm(false,true);
            outputStream.write(STX);
            outputStream.flush();
            // With the 3 s timeout, a silent port makes _read throw. The catch closes the port and
            // the probe returns false.
            serialPort.enableReceiveTimeout(3000);
            try {
                char c;               
                while ((c = _read()) != ENQ) {}
            	if(c==ENQ){
            		outputStream.write(ACK);
                    outputStream.flush();
            		b=true;
            	}else{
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
	
	@Override
    protected void _writeMessage(String message) throws IOException {
		outputStream.write(message.getBytes());
		outputStream.flush();
    }
    
	@Override
    protected boolean _elabora(Fcr fcr, String line) {
        System.out.println("linea->" + line);
        // Fields are split on '|'. Field 0 is the record type: H for header, P for patient, D for
        // data.
        String []campi=line.split("\\|");
        
        if(campi[0].equals("H")){
        	String []subcampi=campi[4].split("\\^");
        	// Component 2 of field 4 holds the serial after its first '-', so "X-123" gives "123".
        	// Without a '-', indexOf gives -1 and the whole text is kept.
        	fcr.serial=subcampi[2].substring(subcampi[2].indexOf("-")+1);
        	
        	// Returning true makes the thread stop with this error status.
        	if(!subcampi[0].equals(modello)){
        		msgString="#ERROR_WRONG_STRUMENT#";
        		return true;
        	}else if(serial.equals("guest")){
        		fcr.serial="guest";
        	}
        	
        	// "GETSN" skips the serial check so that any meter's serial can be read.
        	if(!fcr.serial.equals(serial) && !serial.equals("GETSN")){
        		msgString="#ERROR_WRONG_SERIAL#_"+fcr.serial;
        		return true;
        	}
        }
        else if(campi[0].equals("P")){
            
        }
        else if(campi[0].equals("D")){
        	// Field 1 is 16 hex characters: result low byte, result high byte, minute, hour, day,
        	// month, year and flag. The result is parsed high byte first, so "2C" and "01" give
        	// "012C", which is 300.
        	String meas_l=campi[1].substring(0, 2);
        	String meas_u=campi[1].substring(2, 4);
        	String minute=campi[1].substring(4, 6);
        	String hour=campi[1].substring(6, 8);
        	String day=campi[1].substring(8, 10);
        	String month=campi[1].substring(10, 12);
        	String year=campi[1].substring(12, 14);
        	String flag=campi[1].substring(14, 16);
        	// The date is built as "20" + yy + MM + dd + HH + mm to match the yyyyMMddHHmm
        	// pattern.
        	String data="20"+year+month+day+hour+minute;
        	
        	tipo = _checkFlag(flag);
            Fcr.Esame e = new Fcr.Esame();
            e.risultato = "" + Integer.parseInt(meas_u+meas_l, 16);
            e.dt_esame = _parseDate(data);
            e.um = "mg/dL";
            e.tipo = tipo;
            e.post_meal = _checkPostMeal(flag);
            
            if(campi.length>5){
            	e.dt_esame = _parseDate(data);
            }
            
            
            // A result is stored and counted only if it is a sample, its high byte is not "FF" and
            // the flag does not mark it as deleted.
            if(tipo == Fcr.CAMPIONE && !meas_u.equals("FF") && !_checkDeleted(flag)) {
            	
                
                
                letti++;
                msgString = "READ_" + letti + "_" + porta;
                fcr.addEsame(e);
            }
            }
        // Only a failed header check returns true; P records and other types are ignored.
        return false;
    }
	
	
}
