/*
 * Reads a meter that sends its memory as one unframed byte stream. searchAnalyser tries each
 * serial port at 4800 baud with 8 data bits, 1 stop bit and even parity, and picks the first port
 * that yields any bytes before a read times out. ricevi runs this on a background thread and hands
 * the buffer to _elabora, which checks the meter serial and unpacks 7-byte records. The outcome is
 * published in msgString for getReaded.
 */
package torrovia.client;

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
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GlucoMenPCDriver extends Driver{
	String fs=System.getProperty("file.separator");
	String msgString;

	public GlucoMenPCDriver(){
		jpConsole=new JPanel(new BorderLayout());
		jpConsole.add(new JScrollPane(txtConsole),BorderLayout.CENTER);
		JPanel jpButtons= new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jpConsole.add(jpButtons,BorderLayout.SOUTH);
	}

	String porta="";
	boolean finded=false;
	/**
	 * Sets finded and porta for the first port that produced data. If none does, finded stays
	 * false and an empty string is returned.
	 */
	public String searchAnalyser(){
		CommPortIdentifier id;
		String linea="";
		finded=false;
		try{
			Enumeration portList = CommPortIdentifier.getPortIdentifiers();
			while(portList.hasMoreElements()) {
				id = (CommPortIdentifier)portList.nextElement();
				if(id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					msgString="SEARCHING_"+id.getName();
					linea=_receiveString(id);
					if((linea).length()>0){
						finded=true;
						porta=id.getName();
						return linea;
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return linea;
	}

	/**
	 * The loop ends only when _read throws after a 5-second silence. That throw is the normal end,
	 * and the text gathered so far is returned.
	 */
	protected String _receiveString(CommPortIdentifier id){

		String linea="";
			try{
				init("","S","",id.getName(),4800,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_EVEN,"");
				System.out.println("Check Port->"+id.getName());
				openComm(false,true);
				serialPort.enableReceiveTimeout(5000);
				try{
					char c;
					while((c=_read())!=-1){
						linea+=c;
					}
				}
				catch(Throwable t){
					closeComm();
					t.printStackTrace();
				}
				closeComm();
			}
			catch(Throwable t){
				t.printStackTrace();
			}
			return linea;
	}

	JPanel jpConsole;
	public Component getConsole(){
		return jpConsole;
	}

	public void start() throws Throwable{

	}

	boolean isRunning;
	boolean searching=true;
	Thread ricezione;
	int letti=0;
	String serial;
	String firstPortSearch;
	int tipo;

	public String getReaded(){
		return msgString;
	}

	/**
	 * A read that times out or hits the end gives -1, and so does a swallowed SocketException.
	 * This becomes an EOFException while active and an InterruptedException otherwise.
	 */
	protected char _read() throws Throwable{
		int rv = -1;
	  	try{
	  	  rv=inputStream.read();
	  	}
	  	catch(SocketException ex){}
	  	if(rv == -1){
	  		if(active){
				throw new EOFException("Serial port timeout on "+id_strumento);
			}
			else{
			    throw new InterruptedException();
			}
	  	}
		return (char)rv;
  	}

  	final static char STX='\02';
	final static char ETX='\03';
	final static char EOT='\04';
	final static char ENQ='\05';
	final static char ACK='\06';
	final static char ETB='\27';
	final static char LF ='\n';
	final static char CR ='\r';
	final static char NAK='\017';

  	/**
  	 * Returns null, after printing the trace, when the text does not match yyyyMMddHHmm.
  	 */
  	protected java.sql.Date _parseDate(String data){
		java.sql.Date dt=null;
		try{
			dt=new java.sql.Date(sdf.parse(data).getTime());
		}
		catch(Exception ex){ex.printStackTrace();}
		return dt;
	}

	SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmm");

	public void stop() throws Throwable{
		isRunning=false;
		System.out.println("stoppo il driver");
	}

	public void ricevi(String serial){
		ricevi(serial,null);
	}

	public void ricevi(String serial, String port){
		this.serial=serial;
		firstPortSearch=null;
		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run(){
				isRunning=true;
				if(ricezione==null || !ricezione.isAlive()){
					ricezione = new Thread(){
						public void run(){
							active=true;
							try{
								Fcr fcr=new Fcr();
								msgString="SEARCHING";
								String line=searchAnalyser();
								msgString="READ_0_"+porta;
								letti=0;
								if(!finded){
									msgString="#NOT_FIND#";
								}
								else{
									// Exceptions from _elabora, such as a non-numeric serial
									// failing Long.parseLong, reach the catch below as #ERROR#.
									boolean errore=_elabora(fcr,line);
									if(!errore){
										sendResults(new java.util.Date(),fcr);
										msgString="FINISHED_"+letti+"_"+porta;
									}
								}
							active=false;
							}
							catch(Throwable t){
								msgString="#ERROR#";
								active=false;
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

	protected boolean _elabora(Fcr fcr,String line){
		System.out.println("linea->"+line);
		char[] arr_s = line.toCharArray();
		// Chars 3 to 5 form the serial in little-endian order, so 0x39, 0x30, 0x00 give 0x003039,
		// which is 12345. The leading "0" makes an empty expected serial parse as 0.
		long serial_str =(long)arr_s[5] << 16  | (long)arr_s[4]<< 8 | (long)arr_s[3] << 0;
		System.out.println("serial->"+serial+" serial_str->"+serial_str);
		if(serial.equals("guest")){
			fcr.serial="guest";
		}
		if(!serial.equals("guest") && serial_str!=Long.parseLong("0"+serial)){
			msgString="#ERROR_WRONG_SERIAL#_"+serial_str;
			return true;
		}
		Calendar cal_prec=Calendar.getInstance();
		TreeSet ts = new TreeSet();
		fcr.serial=serial;
		// each record is 7 chars; stop at the first repeated record
		while(line.length()>=7 && (arr_s=line.substring(0,7).toCharArray()).length!=0 && !ts.contains(line.substring(0,7))){
			ts.add(line.substring(0,7));
			// Chars 2 to 5 form a little-endian word. Bits 0-9 are the result, 10 deleted, 11
			// control, 12-15 month, 16-21 minute, 22-26 day and 27-31 hour.
			long recall = (long)arr_s[5] << 24  | (long)arr_s[4] << 16 | (long)arr_s[3] << 8 | (long)arr_s[2] << 0;
			int risultato= (int)(recall & 0x3ff);
			int delete   = (int)(recall & 0x400) >> 10;
			int controllo= (int)(recall & 0x800) >> 11;
			int mese  = (int)(recall & 0xF000)  >> 12;
			int minuti=(int)(recall & 0x3F0000) >> 16;
			int giorno=(int)(recall & 0x7C00000) >> 22;
			int ore   =(int)((recall & 0xF8000000L) >> 27);
			// Empty slots with result 0 and deleted entries are skipped without moving cal_prec.
			if(risultato!=0 && delete!=1){
				// Records carry no year, so this one takes the year of the previous kept reading,
				// starting from now. It moves back a year if that would place it later, so a
				// month-11 reading after a month-2 one falls in the year before.
				int anno=cal_prec.get(Calendar.YEAR);
				Calendar dt_esame = Calendar.getInstance();
				dt_esame.set(Calendar.YEAR,anno);
				dt_esame.set(Calendar.MONTH,mese-1);
				dt_esame.set(Calendar.DAY_OF_MONTH,giorno);
				dt_esame.set(Calendar.HOUR_OF_DAY,ore);
				dt_esame.set(Calendar.MINUTE,minuti);
				dt_esame.set(Calendar.SECOND,0);
				System.out.println("gg->"+giorno+" mese->"+mese+" ore->"+ore+" minuti->"+minuti);
				System.out.println("dt_prec->"+sdf.format(cal_prec.getTime())+" dt_esame->"+sdf.format(dt_esame.getTime()));
				if(dt_esame.compareTo(cal_prec)>0){
					dt_esame.set(Calendar.YEAR,dt_esame.get(Calendar.YEAR)-1);
				}
				Fcr.Esame e=new Fcr.Esame();
				e.risultato=""+risultato;
				e.dt_esame=new java.sql.Date(dt_esame.getTime().getTime());
				e.um="mg/dL";
				// Control readings are stored but not counted in letti.
				e.tipo=(controllo==1?Fcr.CONTROLLO:Fcr.CAMPIONE);
				if(e.tipo==Fcr.CAMPIONE){
					letti++;
					msgString="READ_"+letti+"_"+porta;
				}
				fcr.addEsame(e);
				cal_prec=dt_esame;
				line=line.substring(7);
			}
			else{
				line=line.substring(7);
			}
		}
		System.out.println("serial->"+fcr.serial);
		return false;
	}
}
