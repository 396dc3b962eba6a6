/*
 * Starts the client and serves calls to it. init creates a log folder in the user's home and
 * builds the Client from the "baseURL" parameter. runMethod calls a method of a driver by name
 * through reflection. inviaFile uploads a file to invioFile.jsp, in the same folder as the
 * document base, and reads back a single serialized String as the reply.
 */
package torrovia.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/** 
 * Starter del torroviaClient.
 * Azioni all'interno di TorroVia:
 *   - inizializzazione
 *   - creazione UI
 *   - richiesta parametri
 *   - invocazione di metodi dei driver
 *   - invio file al server
 */ 
public class StarterApplet implements Starter
{
	/**
	 * init replaces this table. getParameter casts each value, so a value that is not a String,
	 * such as baseURL, throws ClassCastException.
	 */
	private Hashtable params   = new Hashtable();    // Parametri di configurazione
	/**
	 * Inizializzazione: riceve parametri di configurazione
	 */
	public void init( Hashtable params )
	{
		File logDir = new File(System.getProperty("user.home"), "torroviaClient");
		// The result of mkdir is ignored, and only the last folder level is created.
		logDir.mkdir();

		this.params = params;
		URL serverURL = (URL)params.get("baseURL");

		Client client = Client.createClient(this, serverURL, logDir);
		client.init();
	}

	public Main createUI()
	{
		return new Main();
	}

	/**
	 * Parametri di configurazione
	 */
	public String getParameter(String name)
	{
		return (String) params.get(name);
	}
	public synchronized String runMethod(String id_strumento, String methodName, String param)
	{
		return runMethod(id_strumento, methodName, param, null);
	}
	/**
	 * The signature depends on the arguments. A null param calls the method with no arguments, a
	 * non-empty param2 calls it with two Strings, and otherwise it gets one String, so an empty
	 * param2 counts as absent. The result's toString is returned, or "" when there is no driver,
	 * the method returns null, or the call fails.
	 */
	public synchronized String runMethod(String id_strumento, String methodName, String param, String param2)
	{
		Method m;
		Object obj = null;
		Driver driver = (Driver)Client.getClient().drivers.get(id_strumento);
		System.out.println("param->"+param);
		if (driver != null)
		{
			try
			{
				if(param == null)
				{
					// getMethod finds only public methods.
					m = driver.getClass().getMethod( methodName, new Class[]{});
					obj = m.invoke(driver, new Object[]{});
				}
				else
				{
					if (param2 != null && param2.length() > 0)
					{
						m = driver.getClass().getMethod( methodName, new Class[]{String.class, String.class});
						obj = m.invoke(driver, new Object[]{param, param2});
					}
					else
					{
						m = driver.getClass().getMethod( methodName, new Class[]{String.class});
						obj = m.invoke(driver, new Object[]{param});
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
				System.out.println("Nessun metodo chiamato "+methodName+" all'interno del driver "+driver.getClass().getName());
			}
		}
		return obj != null ? obj.toString() : "";
	}
	public synchronized String inviaFile(File f)
	{
		Client client = Client.getClient();
		
		// The file name is URL-encoded as UTF-8 for the query string.
		HttpURLConnection conn = getUrlConnection("invioFile.jsp?name="+URLEncoder.encode(f.getName(), StandardCharsets.UTF_8), client);
		
		String s = "";
		OutputStream output = null;
		ObjectInputStream ois = null;
		try
		{
			output = conn.getOutputStream();
            
			byte[] buffer = new byte[4096];
            
			int n = -1;
            
			FileInputStream input = new FileInputStream(f);

			// Copies the file into the request body 4096 bytes at a time.
			while ((n=input.read(buffer)) != -1) {
				if (n > 0) {
                 	output.write(buffer, 0, n);
				}
            }
			output.close();
			input.close();
            
			// The reply stream accepts only String. Any other class, or a proxy, throws
			// InvalidClassException.
			ois = new ObjectInputStream(conn.getInputStream())
			{
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!String.class.getName().equals(desc.getName()))
						throw new InvalidClassException(desc.getName());
					return super.resolveClass(desc);
				}
				protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("proxy");
				}
			};
			s = (String)ois.readObject();
			System.out.println(s);
			if (!s.equals("##OK"))
			{
			}
			ois.close();
			
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			try
			{
				if(output!=null) output.close();
			}
			catch( Throwable t2 ){}
			try
			{
				if(ois!=null) ois.close();
			}
			catch( Throwable t2 ){}
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
		return s;
	}
	/**
	 * Builds the URL in the same folder as the document base: "/torrovia/lib/page.html" gives
	 * "/torrovia/lib/invioFile.jsp", and a path with no '/' gives "/invioFile.jsp". Returns null
	 * if the URL cannot be built or opened.
	 */
	public HttpURLConnection getUrlConnection(String urlPage, Client client)
	{
		HttpURLConnection connection = null;
		URL url = null;
		URL docBase = client.getDocumentBase();
		System.out.println("docBase->"+docBase);
		try
		{
			String path = docBase.getPath();
			url = new URL(docBase.getProtocol(),docBase.getHost(),docBase.getPort(),
				path.substring(0,Math.max(path.lastIndexOf('/'), 0)) +
				"/"+urlPage);
		}
		catch(Exception e)
		{
			return null;
		}
		
		try
		{
			connection = (HttpURLConnection) url.openConnection();
		}
		catch (Exception ioex)
		{
			return null;
		}
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		
		// Il session id (SID) viene passato come cookie
		connection.setRequestProperty("Cookie", "JSESSIONID="
                                          + client.jSessionId);
		
		return connection;
	}
	public void destroy(){}
	/**
	 * Local run with fixed parameters: it starts receiving from meter "1810" for serial "7071203".
	 */
	public static void main(String args[]) throws Exception
	{
		StarterApplet sa = new StarterApplet();
		Hashtable params = new Hashtable();
		params.put("baseURL", new URL("http://127.0.0.1:8080/torrovia/lib/"));
		params.put("1810_baudrate", "9600");
		params.put("1810_driverClassName", "GlucoMeter1810Driver");
		params.put("strumenti", "1810");
		sa.init(params);
        sa.runMethod("1810", "ricevi", "7071203");
	}
}
