package torrovia.client;

import static org.junit.Assert.fail;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: socat pseudo-terminal pairs whose driver ends are the ports named in
 * gnu.io.rxtx.SerialPorts (/tmp/torroviatty/ttyS0, ttyS1) and whose meter ends
 * (/tmp/torroviatty/meter0, meter1) the meter stand-ins play on; the server stand-in; and a driver
 * read through StarterApplet as the program joins it.
 */
public class Meters
{
	static final File DIR = new File("/tmp/torroviatty");
	/**
	 * There are two pairs, indexed 0 and 1, one per port in gnu.io.rxtx.SerialPorts.
	 */
	static final Process[] socat = new Process[2];
	static int serverPort;
	static int sessions;

	/**
	 * This runs once, on the first use of the class; any failure is rethrown and fails every test
	 * that uses Meters.
	 */
	static
	{
		try
		{
			DIR.mkdirs();
			for (int i = 0; i < socat.length; i++)
				plug(i);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (Process p : socat)
					p.destroy();
			}));
			// The free port is found by binding to port 0 and closing; another process could take
			// it before the server binds.
			ServerSocket ss = new ServerSocket(0);
			serverPort = ss.getLocalPort();
			ss.close();
			Acme.Serve.Main.main(new String[] {"-p", "" + serverPort, "-b", "127.0.0.1"});
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static String port(int i)
	{
		return new File(DIR, "ttyS" + i).getPath();
	}

	static String meterEnd(int i)
	{
		return new File(DIR, "meter" + i).getPath();
	}

	/** A fresh socat pair on port i, so that nothing of an earlier test waits in it. */
	static synchronized void plug(int i) throws Exception
	{
		// The old socat is waited for, so it no longer holds its ptys when the links are deleted
		// and made again.
		if (socat[i] != null)
		{
			socat[i].destroy();
			socat[i].waitFor();
		}
		new File(port(i)).delete();
		new File(meterEnd(i)).delete();
		// With raw,echo=0, bytes pass unchanged and nothing is echoed back to the sender.
		socat[i] = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port(i), "pty,raw,echo=0,link=" + meterEnd(i))
				.redirectErrorStream(true).redirectOutput(new File(DIR, "socat" + i + ".log")).start();
		// The links appear only after socat has started, so they are polled for.
		await("the links of socat", 10, () -> new File(port(i)).exists() && new File(meterEnd(i)).exists());
	}

	/** Polls until the condition holds; fails after the given seconds. */
	static void await(String what, int seconds, Callable<Boolean> condition) throws Exception
	{
		// The condition is polled every 50 ms; seconds * 1000L is a long so that large values do
		// not overflow.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50))
			if (condition.call()) return;
		throw new AssertionError("waited in vain for " + what);
	}

	/** The port as the search of the program lists it. */
	static CommPortIdentifier identifier(String name)
	{
		Enumeration e = CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements())
		{
			CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
			if (id.getName().equals(name)) return id;
		}
		return null;
	}

	static File readings(String... lines) throws Exception
	{
		File f = File.createTempFile("readings", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), java.util.Arrays.asList(lines));
		return f;
	}

	/**
	 * StarterApplet.init with one instrument, as /torrovia/init passes it, in a session of its own;
	 * then buildUM maps mg/dL to 1 and mmol/L to 2.
	 */
	static StarterApplet init(String id, String driverClassName) throws Exception
	{
		Hashtable params = new Hashtable();
		// Each call gets a new session id, so the received lists of different tests do not mix.
		params.put("JSESSIONID", "session" + (++sessions));
		params.put("baseURL", new URL("http://127.0.0.1:" + serverPort + "/torrovia/lib/"));
		params.put("strumenti", id);
		params.put(id + "_driverClassName", driverClassName);
		StarterApplet sa = new StarterApplet();
		sa.init(params);
		// buildUM takes "code^unit" pairs joined by "|".
		sa.runMethod(id, "buildUM", "1^mg/dL|2^mmol/L");
		return sa;
	}

	/**
	 * ricevi, then getReaded polled until it ends (bounded); returns once the driver's session
	 * thread has ended too, so that its port is closed.
	 */
	static String read(StarterApplet sa, String id, String serial, String port) throws Exception
	{
		sa.runMethod(id, "ricevi", serial, port);
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end)
		{
			String s = sa.runMethod(id, "getReaded", null, null);
			// An empty answer, SEARCHING or READ_ means the read is still running; any other
			// answer is final.
			if (s.length() > 0 && !s.startsWith("SEARCHING") && !s.startsWith("READ_"))
			{
				Driver driver = (Driver) Client.getClient().drivers.get(id);
				// The loop walks up from the driver's class to Driver, leaving out Driver's own
				// fields, and joins each thread named ricezione for up to 30 s.
				for (Class<?> c = driver.getClass(); c != Driver.class; c = c.getSuperclass())
					for (Field f : c.getDeclaredFields())
						if (f.getName().equals("ricezione"))
						{
							f.setAccessible(true);
							((Thread) f.get(driver)).join(30000);
						}
				return s;
			}
			Thread.sleep(50);
		}
		// fail throws, so the return after it is never reached.
		fail("driver " + id + " did not end");
		return null;
	}

	/** The readings the server stand-in received for the current session. */
	static List<Fcr.Esame> received()
	{
		List<Fcr.Esame> rv = new ArrayList<Fcr.Esame>();
		// Payloads are keyed by the client's session id; element 2 is the Fcr, and payloads with a
		// null vEsami are skipped.
		List<Object[]> payloads = Acme.Serve.Main.received.get(Client.getClient().jSessionId);
		if (payloads != null)
			for (Object[] p : payloads)
				if (((Fcr) p[2]).vEsami != null) rv.addAll(((Fcr) p[2]).vEsami);
		return rv;
	}
}
