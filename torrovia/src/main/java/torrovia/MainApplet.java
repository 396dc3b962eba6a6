/*
 * Holds the client-side shared state for printing: one background Worker thread, the session id
 * sent as a cookie, and static progress counters that ClientPrint2 updates. init records the
 * server URL and starts the worker if it is not running. print stores the session id and schedules
 * ClientPrint2.print on the worker, framed by startProgress and stopProgress, so init must run
 * before print. It also builds connections to pages beside the server URL and can send stdout and
 * stderr to files.
 */
package torrovia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class MainApplet
{
	/**
	 * Static, so all instances share one worker; init replaces it only when it is missing or has
	 * died.
	 */
	public static Worker w;
	public String hostName = "";
	URL serverURL;
	static String jSessionId;
	
	public void init(URL serverURL)
	{

		// These system properties are JVM-wide; they pin the JDK's built-in Xerces and Xalan
		// classes for SAX, DOM and XSLT.
		System.setProperty("org.xml.sax.parser", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
		System.setProperty("javax.xml.transform.TransformerFactory",  "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		
		try{
			this.serverURL = serverURL;
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if ((w==null) || !w.isAlive())
		{
			w = new Worker();
			System.out.println("Starting worker thread...");
			// As a daemon thread, it does not keep the JVM alive.
			w.setDaemon(true);
			w.start();
		}
	}

	
	/**
	 * Shared static values, written from the worker thread during printing and read through the
	 * getters.
	 */
	static int progress = 0;
	static int maxProgress = 0;
	
	public static void startProgress()
	{
		progress = 0;
	}

	public static void stopProgress()
	{
		progress = maxProgress;
	}
	
	public static void setMaxProgress(int max)
	{
		maxProgress = max;
	}
	
	public static void setProgress(int v)
	{
		progress = v;
	}
	
	public static void incProgress()
	{
		progress++;
	}
	
	public static int getProgress()
	{
		return progress;
	}
	public static int getMaxProgress()
	{
		return maxProgress;
	}
	
	
	public static HttpURLConnection getUrlConnection(URL url_base, String urlPage) throws IOException
	{
		System.out.println("file->" + url_base.getFile());
		// Replaces the last path segment and keeps protocol, host and port; "/app/print/index.jsp"
		// with "serverPrint.jsp" gives "/app/print/serverPrint.jsp".
		URL url = new URL(url_base.getProtocol(), url_base.getHost(), url_base.getPort(), url_base.getFile().substring(0,url_base.getFile().lastIndexOf("/")+1) + urlPage);
		return getUrlConnection(url);
	}
	
	public static HttpURLConnection getUrlConnection(URL urlPage) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)urlPage.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		
		// Uses the static session id last set by print, so the server sees the same session.
		connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
		return connection;
	}
	
	
	public static void redirectLogs(String errPath, String outPath)
	{
		// Only the first successful call redirects; later calls return at once.
		if (alreadyRedirected)
			return;
		try
		{
			String userDir = System.getProperty("user.home");
			
			// Identical paths share one file instead of opening it twice.
			if (errPath.equals(outPath))
			{
				_redirectLog(userDir, errPath, BOTH);
			}
			else
			{
				_redirectLog(userDir, errPath, ERR);
				_redirectLog(userDir, outPath, OUT);
			}
			
			alreadyRedirected = true;
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	private static boolean alreadyRedirected = false;
	private static final int ERR = 0;
	private static final int OUT = 1;
	private static final int BOTH = 2;
	private static void _redirectLog(String root, String path, int which)
	{
		File f = new File(path);
		// Relative paths are resolved against the user's home directory.
		if (!f.isAbsolute())
			f = new File(root, path);
		f.getParentFile().mkdirs();
		FileOutputStream fos = null;
	  try
		{
	  	fos = new FileOutputStream(f);
	  	if (which==ERR || which==BOTH)
	  		System.setErr(new PrintStream(new centrosistemi.io.CSDoubleStream(System.err, fos), true));
	  	if (which==OUT || which==BOTH)
	  		System.setOut(new PrintStream(new centrosistemi.io.CSDoubleStream(System.out, fos), true));
		}
	  catch(Throwable ex)
	  {
	  	ex.printStackTrace();
	  	try
			{
	  		if (fos!=null)
	  			fos.close();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
	  }
	}
	
	
	public static void log(String message)
	{	
		System.out.println(message);
	}
	public static void log(Throwable t)
	{	
		t.printStackTrace(System.err);
	}
	
	
	
	public String getTerminalName()
	{	
		return hostName;
	}
	
	public synchronized void print(String jSessionId)
	{
		print(jSessionId, "N");
	}
	public synchronized void print(String jSessionId, String stampa_pdf)
	{
		print(jSessionId, stampa_pdf, true);
	}

	public synchronized void print(String jSessionId, String stampa_pdf, boolean anteprima)
	{
		// Assigns the static field through this, so every later connection, from any instance,
		// sends this id.
		this.jSessionId = jSessionId;

		
		
		// pianifica la stampa sul thread di lavoro
    w.schedule(new Runnable()
    {
      public void run()
      {
      	// Progress is reset before the job and forced to the maximum afterwards, even if printing
      	// throws.
      	startProgress();
      	try
      	{
      		ClientPrint2.print(serverURL, stampa_pdf, anteprima);
      	}
      	finally
      	{
      		stopProgress();
      	}
      }
    });
			
	}
	
}
