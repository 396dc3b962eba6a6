/*
 * A base class for an instrument driver that talks to a device over a serial port or a TCP socket
 * and posts parsed results to the server over HTTP. getInstance loads a subclass reflectively and
 * binds it to the client and an instrument id. init stores the connection settings, resolves the
 * serial port and opens a trace file. Subclasses implement start and stop, and openComm and
 * closeComm open and close the link. sendResults maps units through the table built by buildUM,
 * serializes the results to risposte.jsp and reads back a single String.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Component;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TooManyListenersException;

public abstract class Driver implements SerialPortEventListener{
    
  private OutputStream commTrace;
  
  Hashtable letti = new Hashtable();
  
  Client client;
  
  /**
   * Console and status messages.
   */
  public PrintWriter log;
  
  String mode;
  String host, port;
  String id_strumento;
  String barcode;
  String path;
  /**
   * These serial settings are passed unchanged to setSerialPortParams in openComm.
   */
  int baudrate, dataBits, stopBits, parity;
  
  CommPortIdentifier portId;
  SerialPort serialPort;
  Socket sock = null;
  OutputStream outputStream;
  InputStream inputStream;

  /**
   * True when there is an active session
   */
  boolean active;
  
  TextArea txtConsole = new TextArea();
  
  public Driver()
  {
    StringWriter sw = new LimitedStringWriter( txtConsole, 500000 );
    log = new PrintWriter( sw );
    txtConsole.setEditable(false);
  }
  
  public static Driver getInstance(String driverClassName, Client client, String id_strumento) throws Exception
  {
    // An empty or missing class name is rejected, and the message names the parameter that should
    // hold it.
    if(driverClassName == null || driverClassName.length() == 0) throw new IllegalArgumentException("Parameter '"+id_strumento+"_driverClassName' cannot be null");
    driverClassName = driverClassName.trim();
    // A name without a dot is taken as a class in this package, so "Foo" loads
    // torrovia.client.Foo.
    if(driverClassName.indexOf('.') == -1) driverClassName = "torrovia.client." + driverClassName;
    // newInstance needs a public no-argument constructor. client and id_strumento are set only
    // after construction, so subclass constructors cannot use them.
    Driver rv=(Driver)Class.forName( driverClassName ).newInstance();
    rv.client = client;
    rv.id_strumento = id_strumento;
    
    return rv;
  }
  
  public void init(
  String barcode,
  String mode,
  String host,
  String port,
  int baudrate,
  int dataBits,
  int stopBits,
  int parity,
  String path
  
  ) throws IOException
  {
    this.mode = mode;
    this.host = host;
    this.port = port;
    this.baudrate = baudrate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
    this.barcode = barcode;
    this.path = path;
    // Mode "S" means serial: the port with this name must be found among the serial ports now, or
    // init throws. Any other mode treats host and port as a TCP address, and openComm parses port
    // as a number.
    if( mode.equals( "S" ) )
    {  
      // -- find the port
      Enumeration portList = CommPortIdentifier.getPortIdentifiers();
      while ( portList.hasMoreElements() )
      {
        CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
        if( id.getPortType () != CommPortIdentifier.PORT_SERIAL )
          continue;
        if( id.getName ().equals ( port ) )
        {
          portId = id;
          break;
        }
      }
      if(portId == null)
      {
        throw new IllegalArgumentException( "Serial port '" + port + "' not found in the system." );
      }
    }
    
    
    // Walks up from the Java home directory to its filesystem root (for example, /usr/lib/jvm/jre
    // becomes /) and writes one trace file per instrument id there.
    File root = new File(System.getProperty("java.home"));
    while(root.getParentFile() != null)
      root = root.getParentFile();
    
    // If the trace file cannot be created, commTrace stays null and init still completes.
    try
    {
      this.commTrace = new FileOutputStream(new File(root, "torrovia_trace_" + id_strumento + ".txt"));
    }catch(Exception ex)
    {//not such a big deal
    }
  }

  public Component getConsole()
  {
    return txtConsole;
  }
  public abstract void start() throws Throwable;
  
  public abstract void stop() throws Throwable;
  
  /**
   * Holds a file queued by readFromFile. openComm places it ahead of the device stream and then
   * clears it.
   */
  InputStream tempStream = null;
  
  public void readFromFile(File f) throws FileNotFoundException
  {
    try
    {
      // Stops the driver, queues the file and restarts, so the next openComm reads the file first.
      // Errors from stop or start go to the console log; only a missing file is thrown.
      stop();
    }catch(Throwable ex)
    {
      ex.printStackTrace(log);
    }
    
    tempStream = new FileInputStream(f);
    try
    {
      start();
    }catch(Throwable ex)
    {
      ex.printStackTrace(log);
    }
  }
  
  public void openComm(boolean async, boolean useOutput) throws PortInUseException, 
                                             IOException, UnsupportedCommOperationException, 
                                             TooManyListenersException
  {
    // The default open timeout is 2000, passed to CommPortIdentifier.open, which takes
    // milliseconds.
    openComm(async, useOutput, 2000);
  }
  public void openComm(boolean async, boolean useOutput, int timeout) throws PortInUseException, 
                                             IOException, UnsupportedCommOperationException, 
                                             TooManyListenersException {
    if( mode.equals( "S" ) )
    {
      if(portId == null)
        throw new NullPointerException ("Port not initialized.");
      // Opens the port under the owner name "torrovia". open throws PortInUseException if another
      // owner still holds it when the timeout ends.
      serialPort = (SerialPort)portId.open ("torrovia", timeout);
      // outputStream is assigned only when useOutput is true; otherwise it keeps any earlier
      // value.
      if(useOutput)
        outputStream = serialPort.getOutputStream ();
      
      InputStream[] streams;
      // With a queued file, the file stream comes first and the serial stream is used unbuffered.
      // Otherwise the serial stream alone is buffered.
      if(tempStream != null)
        streams = new InputStream[]{tempStream, serialPort.getInputStream()};
      else streams = new InputStream[]{new BufferedInputStream(serialPort.getInputStream ())};
      
      inputStream = new WrappedInputStream(streams, commTrace); 
      
      // In async mode this object is registered so that serialEvent fires when data arrives. The
      // line parameters are set after the listener is added.
      if(async)
      {
        serialPort.addEventListener (this);
        serialPort.notifyOnDataAvailable (true);
      }
      serialPort.setSerialPortParams (baudrate, dataBits, stopBits, parity);
    }
    else
    {
      // Integer.parseInt throws NumberFormatException if port is not a number.
      sock = new Socket( host, Integer.parseInt( port ) );
      if(useOutput)
        outputStream = sock.getOutputStream ();
      InputStream[] streams;
      if(tempStream != null)
        streams = new InputStream[]{tempStream, sock.getInputStream()};
      else streams = new InputStream[]{sock.getInputStream()};
      inputStream = new WrappedInputStream(streams, commTrace);
    }
    
    // Cleared so the queued file is used for only one open.
    tempStream = null;
  }
  
  public void closeComm() 
  {
    if( mode.equals( "S" ) )
    {
      // Without a resolved port there is nothing to release in serial mode.
      if(portId == null)
        return;
      serialPort.notifyOnDataAvailable (false);
      serialPort.removeEventListener ();
      serialPort.close ();
    }
    else
    {
      try{
      // Needs a socket created by openComm, because sock starts out null; close errors are only
      // printed.
      sock.close();
      }catch(IOException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  public void serialEvent(SerialPortEvent event)
  {
    // Only DATA_AVAILABLE is dispatched; every other event type is ignored.
    switch ( event.getEventType() )
    {
      case SerialPortEvent.DATA_AVAILABLE:
        serialDataAvailable(event);
        break;
    }
  }

  /**
   * An empty hook that subclasses override to read data in async mode.
   */
  public void serialDataAvailable(SerialPortEvent event)
  {
    
  }

  public void sendResults(Date dt_esame, Fcr fcr)
  {
    // Replaces each test's unit text with its code from hm_um, or with null when nothing matches.
    for(int i = 0; fcr.vEsami != null && i < fcr.vEsami.size(); i++)
    {
      Fcr.Esame e = (Fcr.Esame)fcr.vEsami.get(i);
      System.out.print(" UNITA' == " + e.um);
      e.um = getUM(e.um);
      System.out.println(" ---> " + e.um);
    }

    HttpURLConnection conn = getUrlConnection("risposte.jsp?version=1.0");

    ObjectOutputStream oos = null;
    ObjectInputStream ois = null;

    try{

      // Sends one serialized array of instrument id, test date and results. The output is closed
      // before the reply is read.
      oos = new ObjectOutputStream(conn.getOutputStream());
      oos.writeObject(new Object[]{id_strumento, dt_esame, fcr});
      oos.flush();
      oos.close();
      ois = new ObjectInputStream(conn.getInputStream())
      {
        // Only java.lang.String may be deserialized from the reply. Any other class or a proxy
        // makes readObject throw, which ends in the catch.
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          if(!String.class.getName().equals(desc.getName()))
            throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
          return super.resolveClass(desc);
        }

        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
        {
          throw new InvalidClassException("Unexpected proxy class in server response");
        }
      };

      String s = (String)ois.readObject();
      System.out.println(s);
      if(!s.equals("##OK"))
      {
      }

      ois.close();
    }catch(Throwable t)
    {
      t.printStackTrace();
      // On failure, both streams are closed quietly; the finally block disconnects the connection
      // whenever it exists.
      try
      {
        if(oos != null) oos.close();
      }catch(Throwable t2){}
      try
      {
        if(ois != null) ois.close();
      }catch(Throwable t2){}
    }finally
    {
      if(conn != null) conn.disconnect();
    }

  }
  
  public HttpURLConnection getUrlConnection( String urlPage )
  {
    HttpURLConnection connection = null;
    URL url = null;

    URL docBase = client.getDocumentBase();
    System.out.println("docBase->" + docBase);
    try {
      // Replaces the last path segment with the page. For example, /app/client/start.jsp with
      // risposte.jsp?version=1.0 gives /app/client/risposte.jsp?version=1.0, and a path with no
      // slash gives "/" plus the page.
      String path = docBase.getPath();
      url
              = new URL(docBase.getProtocol(), docBase.getHost(),
                  docBase.getPort(),
                  path.substring(0, Math.max(path.lastIndexOf('/'), 0)) +
                  "/" + urlPage);
    } catch (Exception e) {
      // Returns null on failure; sendResults then fails in its try, where failures are printed.
      return null;
    }

    try
    {
      connection = (HttpURLConnection) url.openConnection();
    } catch (Exception ioex)
    {
      return null;
    }

    // Input and output are both enabled so the caller can write a request body and read the reply,
    // and caching is turned off.
    connection.setDoInput(true);
    connection.setDoOutput(true);
    connection.setUseCaches(false);

    System.out.println("sessionId->" + client.jSessionId);
    // The session cookie uses the JSESSIONID startup parameter read in Client.init.
    connection.setRequestProperty("Cookie", "JSESSIONID=" + client.jSessionId);
    
    return connection;
  }
  /**
   * Maps a unit code to its unit text.
   */
  protected HashMap<String, String> hm_um = new HashMap<String, String>();
  /**
   * Parses entries separated by '|', each in the form code^text. For example, "1^mg/dl|2^mmol/L"
   * gives 1 to mg/dl and 2 to mmol/L. A string with no '|' is ignored entirely, entries without
   * '^' are skipped, only the first '^' splits an entry, and a repeated code keeps the last text.
   */
  public void buildUM(String umz)
  {
    if(umz.indexOf("|") == -1) return;
    String[] arr = umz.split("\\|", -1);
    for(String s:arr)
    {
      if(s.indexOf('^') == -1) continue;
      hm_um.put(s.substring(0, s.indexOf('^')), s.substring(s.indexOf('^')+1));
    }
  }
  
  /**
   * Returns the code whose text equals the unit after CSString.trim, ignoring case. Failing that,
   * it returns the first code whose text appears inside the unit; for example, "mg/dl (fasting)"
   * contains "mg/dl". HashMap order decides between several matches, and the result is null when
   * none match.
   */
  protected String getUM(String um)
  {
    String res = null;
    um = CSString.trim(um);
    for(Map.Entry<String, String> umm: hm_um.entrySet()){
      if(umm.getValue().equalsIgnoreCase(um))
      { res = umm.getKey();break;}
    
    }
    if(res == null)
    {
      Iterator it = hm_um.entrySet().iterator();
      while(it.hasNext()){
        Map.Entry<String, String> umm = (Map.Entry<String, String>)it.next();
        if(um.toLowerCase().contains(umm.getValue().toLowerCase()))
        { res = umm.getKey();break;}
      }
  
    }
    return res;
  }
}
