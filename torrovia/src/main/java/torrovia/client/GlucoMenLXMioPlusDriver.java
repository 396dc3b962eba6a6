package torrovia.client;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

/**
 * Driver of the GlucoMen LX / Areo family: 9600 baud, 8 data bits, 1 stop bit, odd parity. The
 * meter answers each command with a text block, '[' CR LF, lines ended by CR LF, a checksum line
 * and ']' CR LF. Get-info (0xA2) answers "n,n,n,serial,version"; get-readings (0x80) one line per
 * reading "type,value,unit,marking,yymmdd,hhmm".
 */
public class GlucoMenLXMioPlusDriver extends GlucoCardDriver{

	static final char GETCONFIG = 0xA2;
	static final char GETREADINGS = 0x80;

	public GlucoMenLXMioPlusDriver(String modello){
		super(modello,9600);
	}

	/** Serial number of the meter found, field 3 of its info. */
	String meterSerial;

	public void ricevi(String serial){
		ricevi(serial,null);
	}

	/**
	 * Starts at most one reception thread; a non-empty port is tried first, and the search then
	 * falls back to every port.
	 */
	public void ricevi(String serial, String port){
		this.serial=serial;
		firstPortSearch=port;
		oldMsgString="";
		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run(){
				isRunning=true;
				if(ricezione==null || !ricezione.isAlive()){
					ricezione = new Thread(){
						public void run(){
							active=true;
							try{
								msgString="SEARCHING";
								searchAnalyser();
								if(!finded && firstPortSearch!=null && firstPortSearch.length()>0){
									//se non lo trova riprova su tutte le porte
									firstPortSearch=null;
									searchAnalyser();
								}
								msgString="READ_0_"+porta;
								letti=0;
								if(!finded){
									msgString="#NOT_FIND#";
								}
								else{
									try{
										Fcr fcr=new Fcr();
										// meterSerial comes from the probe of the port that
										// answered.
										fcr.serial=meterSerial;
										// "GETSN" only reports the serial; no readings are
										// requested.
										if(serial.equals("GETSN")){
											msgString=meterSerial;
										}
										else if(!serial.equals("guest") && !meterSerial.equals(serial)){
											msgString="#ERROR_WRONG_SERIAL#_"+meterSerial;
										}
										else{
											if(serial.equals("guest")){
												fcr.serial="guest";
											}
											_leggiEsami(fcr);
											sendResults(new Date(),fcr);
											msgString="FINISHED_"+letti+"_"+porta;
										}
									}
									catch(Throwable t){
										msgString="#ERROR#";
										t.printStackTrace();
									}
									finally{
										// The port is closed on every branch, including a serial
										// mismatch.
										closeComm();
									}
								}
								active=false;
							}
							catch(Throwable t){
								msgString="#ERROR#";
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
	 * Opens the port at 9600 8-O-1, sends get-info and takes the port when the text block comes
	 * back; the port stays open.
	 */
	protected boolean sendAck(CommPortIdentifier id){
		boolean b=false;
		try{
			init("","S","",id.getName(),baudrate,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_ODD,"");
			System.out.println("Check Port->"+id.getName());
			openComm(false,true);
			outputStream.write(GETCONFIG);
			outputStream.flush();
			serialPort.enableReceiveTimeout(3000);
			try{
				String[] linee=_readBlock();
				for(int i=0;i<linee.length;i++){
					String[] campi=linee[i].split(",");
					// Any line with more than three comma fields marks the port as found; the last
					// such line gives the serial.
					if(campi.length>3){
						meterSerial=campi[3].trim();
						b=true;
					}
				}
				if(!b) closeComm();
			}
			catch(Throwable t){
				closeComm();
				t.printStackTrace();
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return b;
	}

	/**
	 * Sends get-readings and adds a reading for each reading line of the answer; the checksum line
	 * and the no-readings block give none.
	 */
	void _leggiEsami(Fcr fcr) throws Throwable{
		outputStream.write(GETREADINGS);
		outputStream.flush();
		String[] linee=_readBlock();
		for(int i=0;i<linee.length;i++){
			_elabora(fcr,linee[i]);
		}
	}

	/** The lines of the next text block, between '[' and ']'. */
	String[] _readBlock() throws Throwable{
		char c;
		StringBuffer testo=new StringBuffer();
		while((c=_read())!='[');
		while((c=_read())!=']'){
			testo.append(c);
		}
		// The block opens with CR LF, so the first element is empty. String.split drops only
		// trailing empty strings.
		return testo.toString().split("\r\n");
	}

	/**
	 * One reading line "type,value,unit,marking,yymmdd,hhmm"; the marking 01 is a check, 02 before
	 * meal, 04 after meal, 08 exercise.
	 */
	protected boolean _elabora(Fcr fcr, String line){
		System.out.println("linea->"+line);
		String[] campi=line.split(",");
		// Lines with fewer than six fields, such as the empty first element, give no reading.
		if(campi.length<6) return false;
		// The marking is hex; other text throws and the thread reports "#ERROR#".
		int marking=Integer.parseInt(campi[3].trim(),16);
		Fcr.Esame e=new Fcr.Esame();
		e.id_str_ana=campi[0].trim();
		e.risultato=campi[1].trim();
		e.um=campi[2].trim();
		e.check=(marking&1)!=0;
		e.pre_pasto=(marking&2)!=0;
		e.post_pasto=(marking&4)!=0;
		e.attivita=(marking&8)!=0;
		// "20" plus yymmdd plus hhmm gives twelve digits, from year to minute.
		e.dt_esame=_parseDate("20"+campi[4].trim()+campi[5].trim());
		e.tipo=Fcr.CAMPIONE;
		// Every reading line is counted, whatever its marking.
		letti++;
		msgString="READ_"+letti+"_"+porta;
		fcr.addEsame(e);
		return false;
	}
}
