/*
 * Reads stored glucose results from a meter over a serial line. searchAnalyser probes each serial
 * port with a wake-up sequence and an "S1" command, and keeps the first port that answers with
 * text; that reply becomes the header line. ricevi starts one background thread that runs the
 * search, parses the header, sends "S3", and collects bytes until the receive timeout ends the
 * transfer. _elabora then splits the data into 13-character binary records, fills an Fcr and hands
 * it to sendResults. Progress is published through msgString, and porta, finded and letti are
 * shared between the search and the thread.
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

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GlucoMenVisioDriver extends Driver {

    /**
     * Set true by ricevi and cleared by stop.
     */
    boolean isRunning;
    Thread ricezione;
    String fs = System.getProperty("file.separator");
    /**
     * Status text read by getReaded: "SEARCHING", "SEARCHING_<port>", "READ_<count>_<port>",
     * "FINISHED_<count>_<port>", "#NOT_FIND#" or "#ERROR#".
     */
    String msgString;
    /**
     * ASCII code SOH.
     */
    static final char SOH = (char) 0x01;
    /**
     * ASCII code STX.
     */
    static final char STX = (char) 0x02;
    /**
     * ASCII code ETX.
     */
    static final char ETX = (char) 0x03;
    /**
     * ASCII code EOT.
     */
    static final char EOT = (char) 0x04;
    /**
     * ASCII code ENQ.
     */
    static final char ENQ = (char) 0x05;
    /**
     * ASCII code ACK.
     */
    static final char ACK = (char) 0x06;
    /**
     * ASCII code ETB.
     */
    static final char ETB = (char) 0x17;
    /**
     * ASCII code LF/NL '\n'
     */
    static final char LF = (char) 0x0A;
    /**
     * ASCII code CR '\r'
     */
    static final char CR = (char) 0x0D;
    static final char NAK = (char) 0x0F;
    static final int HEADER = 0;
    static final int RESULTS = 1;
    /**
     * Pattern for 12-digit year-month-day-hour-minute strings, used by _parseDate and the debug
     * print in _elabora.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    JPanel jpConsole;

    /**
     * Costruisce il pannello della console.
     */
    public GlucoMenVisioDriver() {

        // The inherited txtConsole sits in a scroll pane; the button bar below it is added without
        // any buttons.
        jpConsole=new JPanel(new BorderLayout());
		jpConsole.add(new JScrollPane(txtConsole),BorderLayout.CENTER);
		
		JPanel jpButtons=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		jpConsole.add(jpButtons,BorderLayout.SOUTH);
    }
    String porta = "";
    boolean finded = false;

    /**search for analyser.*/
    public String searchAnalyser() {
        String linea = "";
        // Reset so a success from an earlier search does not carry over.
        finded = false;
        try {

            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements()) {
                CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
                if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    msgString = "SEARCHING_" + id.getName();

                    // The first serial port whose probe returns non-empty text wins. Its
                    // connection is left open, so the reading thread writes to the same
                    // outputStream.
                    if ((linea = _receiveString(id)).length() > 0) {
                        finded = true;
                        porta = id.getName();
                        return linea;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no port answered, so the result is empty and finded stays false.
        return linea;
    }

    protected String _receiveString(CommPortIdentifier id) {
        String linea = "";
        try {

            // Probe settings are 9600 baud, 8 data bits, 1 stop bit, no parity.
            init("", "S", "", id.getName(), 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, "");
            System.out.println("Check Port->" + id.getName());
            openComm(false, true);
            // With the 5 s timeout, a silent port makes _read throw. The inner catch then closes
            // the port and the probe returns "".
            serialPort.enableReceiveTimeout(5000);
            try {
                // Wake-up bytes go out first; the 500 ms pause gives the meter time before the
                // "S1" command.
                outputStream.write(new byte[]{SOH, STX, ETX, EOT, ACK, CR});
                outputStream.flush();
                Thread.sleep(500);
                outputStream.write(new byte[]{'S', '1', CR});
                outputStream.flush();
                linea = "";
                // The first reply character is dropped. The rest is collected up to the CR, which
                // is not kept.
                char c = _read();
                while ((c = _read()) != CR) {
                    linea += c;
                }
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

    @Override
    public Component getConsole() {
		return jpConsole;
	}

    @Override
    public void start() throws Throwable {

    }
    boolean searching = true;
    int letti = 0;
    String serial;
    String firstPortSearch;
    String um;
    int tipo;

    /**
     * Messaggio di stato corrente.
     * @return 
     */
    public String getReaded() {
        return msgString;
    }

    /**
     * Legge un carattere dalla seriale.
     *
     * @return carattere letto
     * @throws Throwable EOFException per timeout, InterruptedException se non attivo
     */
    protected char _read() throws Throwable {
        // A timed-out read returns -1; a SocketException is swallowed and also leaves -1.
        int rv = -1;
        try {
            rv = inputStream.read();
        } catch (SocketException ex) {
        }

        // While the thread is active, -1 becomes an EOFException, which the results loop uses as
        // its end-of-data signal. Otherwise it becomes an InterruptedException.
        if (rv == -1) {
            if (active) {
                throw new EOFException("Serial port timeout on " + this.id_strumento);
            }
            throw new InterruptedException();
        }
        return (char) rv;
    }

    /**
     * Esegue il parsing di una data
     *
     * @param data data da convertire
     * @return
     */
    protected Date _parseDate(String data) {
        Date dt = null;
        try {
            // An unparseable string is logged and gives null.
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
        this.ricevi(serial, null);
    }

    public void ricevi(String serial, String port) {

        this.serial = serial;
        // Cleared for this driver, so no preferred port is kept.
        firstPortSearch = null;
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                isRunning = true;
                // Only one receiving thread runs at a time; a call while it is alive just sets
                // isRunning and serial.
                if ((ricezione == null) || (!ricezione.isAlive())) {
                    ricezione = new Thread() {

                        public void run() {
                            active = true;

                            try {
                                Fcr fcr = new Fcr();
                                msgString = "SEARCHING";
                                String line = searchAnalyser();
                                msgString = "READ_0_" + porta;
                                letti = 0;
                                if (!finded) {
                                    msgString = "#NOT_FIND#";
                                } else {
                                    // _elabora only returns false in this class, so the "S3"
                                    // request always follows the header.
                                    boolean errore = _elabora(fcr, line, HEADER);
                                    if (!errore) {
                                        outputStream.write(new byte[]{'S', '3', CR});
                                        outputStream.flush();
                                        line = "";
                                        // il primo carattere della risposta viene scartato
                                        _read();
                                        try {
                                            // The meter sends no length or terminator, so bytes
                                            // are gathered until the receive timeout throws
                                            // EOFException.
                                            while (true) {
                                                line += _read();
                                            }
                                        } catch (EOFException eofex) {
                                            // Anything after the last CR is dropped. If no CR
                                            // arrived, lastIndexOf gives -1, substring throws, and
                                            // the outer catch sets "#ERROR#".
                                            line = line.substring(0, line.lastIndexOf(CR));
                                            errore = _elabora(fcr, line, RESULTS);
                                            if (!errore) {
                                                sendResults(new java.util.Date(), fcr);
                                            }
                                            msgString = "FINISHED_" + letti + "_" + porta;
                                        }
                                    }
                                }
                                active = false;
                            } catch (Throwable t) {
                                msgString = "#ERROR#";
                                t.printStackTrace();
                            } finally {
                                // The port is closed whatever the outcome.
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

    protected boolean _elabora(Fcr fcr, String line, int tpMessage) {
        System.out.println("linea->" + line);
        char arr_s[] = line.toCharArray();
        switch (tpMessage) {
            case HEADER:
                long serial_str = (long) arr_s[4] << 24 | (long) arr_s[3] << 16 | (long) arr_s[2] << 8 | (long) arr_s[1] << 0;
                // The serial comes from the caller's argument, not from the header bytes.
                fcr.serial = serial;
                break;

            case RESULTS:
                // The first character of the results data is skipped before records are cut.
                line = line.substring(1);
                System.out.println("ll->" + line.length());
                // A last record may miss its final character.
                while (line.length() > 11 && (arr_s = line.substring(0, Math.min(13, line.length())).toCharArray()).length != 0) {
                    // Little-endian 16-bit value: char 0 is the low byte, char 1 the high byte.
                    // For example 0x2C and 0x01 give 300.
                    long risultato = (long) arr_s[1] << 8 | (long) arr_s[0] << 0;
                    int hour,
                     minute,
                     day,
                     month,
                     year,
                     status;
                    // Date fields are raw binary values. The year is an offset from 2000, and the
                    // 1-based month becomes Calendar's 0-based month.
                    hour = arr_s[2];
                    minute = arr_s[3];
                    day = arr_s[4];
                    month = arr_s[5];
                    year = arr_s[6];
                    status = arr_s[11];
                    // Starts from the current time, so milliseconds are not zeroed, only seconds.
                    Calendar dt_esame = Calendar.getInstance();
                    dt_esame.set(Calendar.YEAR, 2000 + year);
                    dt_esame.set(Calendar.MONTH, month - 1);
                    dt_esame.set(Calendar.DAY_OF_MONTH, day);
                    dt_esame.set(Calendar.HOUR_OF_DAY, hour);
                    dt_esame.set(Calendar.MINUTE, minute);
                    dt_esame.set(Calendar.SECOND, 0);

                    Fcr.Esame e = new Fcr.Esame();
                    System.out.println("status->" + status);
                    // Status below 0x40 is a sample and is counted in letti. 0x40 to 0x7F is a
                    // control and is stored without being counted. Anything from 0x80 up is
                    // skipped.
                    if (status < 0x40) {
                        //campione
                        e.tipo = Fcr.CAMPIONE;
                        letti++;
                        msgString = "READ_" + letti + "_" + porta;
                    } else if (status >= 0x40 && status < 0x80) {
                        //controllo
                        e.tipo = Fcr.CONTROLLO;
                    } else {
                        line = line.substring(Math.min(13, line.length()));
                        continue;
                    }

                    e.dt_esame = new Date(dt_esame.getTime().getTime());
                    e.risultato = "" + risultato;
                    e.um = "mg/dL";
                    System.out.println(e.tipo == Fcr.CAMPIONE ? "CAMPIONE " : "CONTROLLO ");
                    // Debug output only; the value is divided by 18 in integer arithmetic.
                    System.out.println("rismmol->" + risultato / 18 + "  risultato->" + risultato + " il " + sdf.format(dt_esame.getTime()));
                    fcr.addEsame(e);

                    line = line.substring(Math.min(13, line.length()));
                }

            // RESULTS falls through to here, which only breaks.
            default:
                break;
        }
        return false;
    }
}
