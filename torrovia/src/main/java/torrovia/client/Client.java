/*
 * Holds one process-wide client that reads startup parameters, creates a driver per configured
 * instrument and stops them all on disconnect. createClient must run before getClient, which
 * throws otherwise. init reads the session id and a pipe-separated instrument list from the
 * Starter, loads each driver by its configured class name, registers it in the drivers table and
 * the UI, and starts it. Drivers read the base URL and session id kept here when they post
 * results.
 */
package torrovia.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class Client
{
  private static Client singleton; 
  public static final String version = "1.0";
  
  public Hashtable drivers = new Hashtable();
  private Starter params;
  URL baseURL;
  String jSessionId;
  File logDir;
  
  private Client(Starter params, URL baseURL, File logDir)
  {
    this.params = params;
    this.baseURL = baseURL;
    this.logDir = logDir;
  }
  
  public static Client createClient(Starter params, URL baseURL, File logDir)
  {
    // Each call replaces the previous instance, and getClient returns the latest one.
    singleton = new Client(params, baseURL, logDir);
    return singleton;
  }
  
  public static Client getClient()
  {
    if(singleton == null)
      throw new NullPointerException("*** Client not initialized ***");
    return singleton;
  }
  

  public URL getDocumentBase()
  {
    return baseURL;
  }

  /**
   * Reads in 1 KB chunks until read reports end of stream, then closes both the source and the
   * destination.
   */
  public static void copy(InputStream input, File destination) throws IOException
  {
    FileOutputStream output = new FileOutputStream(destination);
    
    byte[] buf = new byte[1024];

    int bytesRead;
    while ((bytesRead = input.read(buf)) > 0)
    {
        output.write(buf, 0, bytesRead);
    }
    input.close();
    output.close();
  }

  public void init()
  {
    jSessionId = params.getParameter("JSESSIONID");
    // For example, "A | B||C" splits into "A ", " B", "" and "C"; entries are then trimmed and
    // empty ones skipped.
    String[] strumenti = params.getParameter("strumenti").split("\\|");
    UI ui = params.createUI();
    for(int i = 0; i < strumenti.length; i++)
    {
      strumenti[i] = strumenti[i].trim();
      if(strumenti[i].length() == 0) continue;
      
      try{
      // The class name comes from the parameter named after the instrument plus
      // "_driverClassName". A missing or bad class is caught by the outer handler, so the
      // remaining instruments still load.
      Driver dr = Driver.getInstance( params.getParameter(strumenti[i] + "_driverClassName"), this, strumenti[i] );
      
      try
      {
        
        // The driver is put in the table before it is added to the UI and started. A later failure
        // goes to that driver's own log and leaves it registered.
        drivers.put(strumenti[i], dr);
        ui.addDriver(dr);
        
        dr.start();
      
      }catch(Throwable th)
      {
        dr.log.println(th);
        th.printStackTrace();
      }
      
      }catch(Throwable t)
      {
        t.printStackTrace();
      }
      
      
    }
  }
  
  public void disconnect()
  {
    Enumeration en = drivers.elements();
    while(en.hasMoreElements())
    {
      Driver dr = (Driver)en.nextElement();
      
      // Each stop has its own try, so one failing driver does not keep the rest from stopping; the
      // table is emptied afterwards.
      try
      {
        dr.stop();
      }catch(Throwable t)
      {
        t.printStackTrace();
      }
    }
    
    drivers.clear();
  }
  
}
