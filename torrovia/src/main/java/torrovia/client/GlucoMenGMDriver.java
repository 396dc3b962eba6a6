/*
 * Downloads glucose readings from a serial meter at 19200 baud. ricevi starts a background thread
 * that finds the meter and then reads a framed line protocol: characters between frame markers
 * build a line, each LF passes the line to _elabora, and each ACK is answered with the next
 * command token. _elabora checks the H header against the expected model and serial and turns D
 * records into Fcr.Esame entries. Progress and errors are reported only through msgString.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

public class GlucoMenGMDriver extends GlucoCardDriver{

	public GlucoMenGMDriver(){
		this("V1meter");
	}

	public GlucoMenGMDriver(String modello){
		super(modello,19200);
	}

	public void ricevi(String serial){
		ricevi(serial,null);
	}

	static final int ACTION_RECEIVE_MODE        = 0;
	static final int ADDRESS_TOKEN_RECEIVE_MODE = 1;
	static final int DATA_RECEIVE_MODE          = 2;
	String serial;
	String unit;
	/**
	 * Returns at once and the work runs on ricezione. A new thread starts only when none is alive.
	 */
	public void ricevi(String serial, String port){
		this.serial=serial;
		firstPortSearch=port;
		oldMsgString="";
		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run(){
				isRunning=true;
				System.out.println("ricezione->"+ricezione);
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
									// Every path through this body clears isRunning, so one
									// transfer is read and the port is closed in finally.
									while(isRunning){
										try{
											boolean errore=false;
											char c;
											String line="";
											int mode = ACTION_RECEIVE_MODE;
											int numPatient = 0;
											boolean getFirm=false;
											Fcr fcr=new Fcr();
											// stx_etb counts characters still to drop: one after
											// STX, two after ETX or ETB. Only characters seen
											// while it is zero go into line; it starts at 1, so
											// the very first character is dropped too.
											int stx_etb=1;
											// NAK ends the transfer
											while( (c=_read()) != NAK){
												switch(c){
													case STX:
														stx_etb=1;
														break;
													case CR:
														break;
													case ETX:
													case ETB:
														stx_etb=2;
														break;
													case LF:
														// Once an error is set, later lines are not parsed;
														// a true result from _elabora ends the session with
														// the message it left in msgString.
														errore=(errore?true:_elabora(fcr,line));
														if(!errore){
															line="";
															if(!getFirm){
																outputStream.write(146);
																outputStream.flush();
																getFirm=true;
															}
															// In GETSN mode the header is enough: errore ends
															// the loop at the check below, no results are sent,
															// and msgString holds the meter serial.
															if(serial.equals("GETSN")){
																isRunning=false;
																errore=true;
																msgString=fcr.serial;
																break;
															}
														}
														else{
															isRunning=false;
															break;
														}
														break;
													case ACK:
														// after the first record each ACK is answered with the next command token
														if(getFirm){
															// The modes cycle through R|, N| and the patient
															// index, so numPatient 10 becomes hex "A", sent as
															// CSString.right("000A",3) plus "|". The index grows
															// after each full cycle.
															if(mode==ACTION_RECEIVE_MODE){
																_writeMessage("R|");
																mode=ADDRESS_TOKEN_RECEIVE_MODE;
															}
															else if(mode==ADDRESS_TOKEN_RECEIVE_MODE){
																_writeMessage("N|");
																mode=DATA_RECEIVE_MODE;
															}
															else if(mode==DATA_RECEIVE_MODE){
																_writeMessage(CSString.right("000"+Integer.toHexString(numPatient).toUpperCase(),3)+"|");
																mode=ACTION_RECEIVE_MODE;
																numPatient++;
															}
														}
														break;
													case EOT:
														// The loop waits for ACK; if none comes, _read
														// throws on timeout and the catch below reports
														// #ERROR#.
														outputStream.write(ENQ);
														outputStream.flush();
														while((c=_read())!=ACK);
														unit = _getUnit();
														break;
													default:
														if(stx_etb==0){
															line+=c;
														}
														else{
															stx_etb--;
														}
												}
												if(errore) break;
											}
											System.out.println("errore->"+errore);
											if(!errore){
												sendResults(new Date(),fcr);
												msgString="FINISHED_"+letti+"_"+porta;
												System.out.println("msgString->"+msgString);
											}
											isRunning=false;
										}
										catch(Throwable t){
											msgString="#ERROR#";
											isRunning=false;
											t.printStackTrace();
										}
										finally{
											closeComm();
										}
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
	 * Probes one port with 8 data bits, 2 stop bits and no parity: sends STX and answers ENQ with
	 * ACK, leaving the port open on success. A 3-second timeout makes _read throw, which closes
	 * the port and returns false.
	 */
	protected boolean sendAck(CommPortIdentifier id){

		boolean b=false;
			try{

				init("","S","",id.getName(),baudrate,SerialPort.DATABITS_8,SerialPort.STOPBITS_2,SerialPort.PARITY_NONE,"");
				System.out.println("Check Port->"+id.getName());
				openComm(false,true);
				outputStream.write(STX);
				outputStream.flush();
				serialPort.enableReceiveTimeout(3000);
				try{
					char c;
					while( (c=_read()) != ENQ){
					}
					if(c==ENQ){
						outputStream.write(ACK);
						outputStream.flush();
						b=true;
					}
					else{
						closeComm();
					}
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
	 * OutputStream.write(int) keeps only the low eight bits of each char, and the flush is done
	 * once at the end.
	 */
	protected void _writeMessage(String message) throws IOException{
		char[] messageChar = message.toCharArray();

		for(int i = 0; i<messageChar.length; i++){
			outputStream.write(messageChar[i]);
		}

		outputStream.flush();
	}

	int tipo;
	/**
	 * Returns true, after setting msgString, to abort the transfer. Only H and D records are acted
	 * on.
	 */
	protected boolean _elabora(Fcr fcr,String line){
		System.out.println("linea->"+line);
		String[] campi = line.split("\\|");
		if(campi[0].equals("H")){
			// Subfield 0 is the model; subfield 2 holds the serial after its first '-' with any
			// "SN " prefix removed, so "X-SN 123" gives "123".
			String[] subcampi =campi[4].split("\\^");
			fcr.serial= subcampi[2].substring(subcampi[2].indexOf("-") + 1);
			if(fcr.serial.startsWith("SN ")){
				fcr.serial = fcr.serial.substring(3);
			}
			if(!subcampi[0].equals(modello)){
				msgString="#ERROR_WRONG_STRUMENT#";
				return true;
			}
			if(serial.equals("guest")){
				fcr.serial="guest";
			}
			if(!fcr.serial.equals(serial) && !serial.equals("GETSN")){
				msgString="#ERROR_WRONG_SERIAL#_"+fcr.serial;
				return true;
			}
		}
		else if(campi[0].equals("P")){
			// P records are ignored
		}
		else if(campi[0].equals("D")){
			// Field 1 holds eight hex-digit pairs, and the date text is built as yyyyMMddHHmm with
			// "20" as the century.
			String meas_l = campi[1].substring(0,2);
			String meas_u = campi[1].substring(2,4);
			String minute = campi[1].substring(4,6);
			String hour   = campi[1].substring(6,8);
			String day    = campi[1].substring(8,10);
			String month  = campi[1].substring(10,12);
			String year   = campi[1].substring(12,14);
			String flag   = campi[1].substring(14,16);
			String data = "20"+year+month+day+hour+minute;
			tipo = _checkFlag(flag);

			Fcr.Esame e = new Fcr.Esame();
			// The high byte goes first, so low "78" and high "00" give hex "0078", which is 120.
			e.risultato=""+Integer.parseInt(meas_u+meas_l,16);
			e.dt_esame=_parseDate(data);
			e.um="mg/dL";
			e.tipo=tipo;
			e.post_meal=_checkPostMeal(flag);

			if(campi.length>5){
				e.dt_esame = _parseDate(data);
			}

			// Control readings, entries whose high byte is FF and entries flagged deleted are
			// built but not kept.
			if(tipo==Fcr.CAMPIONE && !meas_u.equals("FF") && !_checkDeleted(flag) ){
				letti++;
				msgString="READ_" + letti + "_" + porta;
				fcr.addEsame(e);
			}
		}
		return false;
	}
}
