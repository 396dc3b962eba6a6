/*
 * Starts torrovia.Bootstrap in its own JVM inside a temporary run folder built from src/main/dist,
 * then checks it from outside. runFolder rewrites the ports and type in the settings and links
 * prism, and launch adds ../stubs/bin to PATH and sends the output to a console file. The tests
 * poll files the process writes and call its HTTP print port with get. closeBrowser ends the prism
 * descendants and expects the launcher to exit on its own.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import meters.GlucoMenAreoMeter;
import meters.SerialMeter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher started as its own process in a run folder laid out from the shipped settings, with
 * the stand-ins of cmd and the Prism browser reachable as it calls them.
 */
public class LauncherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static boolean free(int port)
	{
		// Binding to loopback tests whether the port is taken, and the try closes the socket at
		// once. Any exception counts as taken.
		try (ServerSocket s = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1})))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** A free port whose next port is free too. */
	static int freePair() throws Exception
	{
		// Up to 1000 tries, each taking a port the OS hands out. Checking port < 65535 keeps port
		// + 1 valid.
		for (int i = 0; i < 1000; i++)
		{
			int port;
			try (ServerSocket s = new ServerSocket(0))
			{
				port = s.getLocalPort();
			}
			if (port < 65535 && free(port) && free(port + 1)) return port;
		}
		throw new IllegalStateException("no free ports");
	}

	/** A run folder: the shipped settings with these ports, the splash and the browser stand-in. */
	File runFolder(String tipo, int serverPort, int printPort, int lockPort) throws Exception
	{
		File dir = tmp.newFolder();
		File dist = new File("src/main/dist");
		// Each replace only works if the shipped file holds that exact line. Otherwise the shipped
		// value stays, for example port 8080.
		String settings = new String(Files.readAllBytes(new File(dist, "torrovia.properties").toPath()))
				.replace("server.tipo=Standalone", "server.tipo=" + tipo).replace("server.port=8080", "server.port=" + serverPort)
				.replace("print.port=8081", "print.port=" + printPort).replace("lock.port=11111", "lock.port=" + lockPort);
		Files.write(new File(dir, "torrovia.properties").toPath(), settings.getBytes());
		Files.copy(new File(dist, "splash.gif").toPath(), new File(dir, "splash.gif").toPath());
		// The link target is resolved to a canonical path, so the link still works from the
		// temporary folder.
		Files.createSymbolicLink(new File(dir, "prism").toPath(), new File("../stubs/prism").getCanonicalFile().toPath());
		return dir;
	}

	/** What the last launched JVM printed outside the launcher's own logs. */
	File console;

	/** torrovia.Bootstrap in its own JVM, its messages answered as a user would. */
	Process launch(File dir, String... args) throws Exception
	{
		// Eight fixed entries come first, then the launcher arguments from index 8 onward.
		String[] command = new String[8 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		// Lists both driver ends for RXTX, so the launched JVM can open the socat ports.
		command[1] = "-Dgnu.io.rxtx.SerialPorts=" + Meters.port(0) + ":" + Meters.port(1);
		command[2] = "-Djna.library.path=" + System.getProperty("jna.library.path");
		command[3] = "-cp";
		command[4] = System.getProperty("java.class.path");
		command[5] = "torrovia.UserDriver";
		command[6] = "-main";
		command[7] = "torrovia.Bootstrap";
		System.arraycopy(args, 0, command, 8, args.length);
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// ../stubs/bin goes first on PATH, so commands the launcher runs are found there before
		// the system ones.
		pb.environment().put("PATH", new File("../stubs/bin").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
		// The GlucoCard SM marker lives in the run folder, so the test plugs the meter by creating
		// sm-plugged there. GLUCOCARD_SM_SERIAL is inherited from this JVM.
		pb.environment().put("GLUCOCARD_SM_PLUGGED", new File(dir, "sm-plugged").getPath());
		pb.environment().put("GLUCOCARD_SM_READINGS", new File(dir, "sm-readings.txt").getPath());
		// Each launch gets its own console file, and the field then points at the newest one,
		// which is what the check on the second launch reads.
		console = new File(dir, "console-" + System.nanoTime() + ".txt");
		pb.redirectOutput(console);
		return pb.start();
	}

	static String get(int port, String request) throws Exception
	{
		try (InputStream in = new URL("http://127.0.0.1:" + port + request).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static String text(File f) throws Exception
	{
		// A missing file reads as "", so waits can poll before the process has written it.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
	}

	/** Ends the browser window, as a user closing it. */
	static int closeBrowser(Process launcher) throws Exception
	{
		// commandLine can be empty, which orElse turns into "". After the prism processes are
		// destroyed, the launcher must exit within 60 seconds.
		launcher.descendants().filter(p -> p.info().commandLine().orElse("").contains("prism/prism")).forEach(ProcessHandle::destroy);
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		return launcher.exitValue();
	}

	@Test
	public void standaloneLauncherServesItsCommandPort() throws Exception
	{
		Meters.plug(0);
		// freePair makes sure server + 1 is free too, so the print port is next to the server
		// port. The lock port comes from a separate pair.
		int server = freePair(), print = server + 1, lock = freePair();
		File dir = runFolder("Standalone", server, print, lock);
		new File(dir, "lite").mkdirs();
		// The test expects this file to be moved into uploads later (see the wait on the lite
		// upload).
		Files.write(new File(dir, "lite/export.zip").toPath(), "PK".getBytes());
		Process launcher = launch(dir);
		SerialMeter meter = null;
		try
		{
			Meters.await("the browser", 90, () -> text(new File(dir, "prism.log")).contains("http://127.0.0.1:" + server + "/torrovia/splash.jsp\n<html>"));
			// Before init no driver exists, so the progress is 0 and there is no port or meter.
			assertEquals("<value>0</value>", get(print, "/torrovia/getProgress"));
			assertEquals("<value>#NOPORT#</value>", get(print, "/torrovia/getLastPort?id_strumento=1"));
			assertEquals("<value>#NO_GLUCOMETER#</value>", get(print, "/torrovia/search"));

			get(print, "/torrovia/init?JSESSIONID=launcher&strumenti=1&1_driverClassName=GlucoMenAreoDriver");
			meter = new GlucoMenAreoMeter(Meters.meterEnd(0), "LX0123456", Meters.readings("2024-12-03 08:15 105 00").getPath(), "mg/dL").begin();
			get(print, "/torrovia/runMethod?comando=ricevi&id_strumento=1&serial=LX0123456&porta=" + Meters.port(0));
			// Waits until the answer contains FINISHED, then asserts the exact answer on a fresh
			// call.
			Meters.await("the reading", 90, () -> get(print, "/torrovia/runMethod?comando=getReaded&id_strumento=1").contains("FINISHED"));
			assertEquals("<value>FINISHED_1_" + Meters.port(0) + "</value>", get(print, "/torrovia/runMethod?comando=getReaded&id_strumento=1"));
			assertEquals("<value>" + Meters.port(0) + "</value>", get(print, "/torrovia/getLastPort?id_strumento=1"));

			// a GlucoCard SM plugged in after the start: its serial is answered once
			assertEquals("<value>EMPTY</value>", get(print, "/torrovia/getUSBSerial"));
			new File(dir, "sm-plugged").createNewFile();
			String[] usb = new String[1];
			// A one-element array lets the lambda keep the last answer. Once read, the serial is
			// gone, and the next call gives EMPTY.
			Meters.await("the USB meter", 90, () -> !(usb[0] = get(print, "/torrovia/getUSBSerial")).equals("<value>EMPTY</value>"));
			assertEquals("<value>" + System.getenv("GLUCOCARD_SM_SERIAL") + "</value>", usb[0]);
			assertEquals("<value>EMPTY</value>", get(print, "/torrovia/getUSBSerial"));

			get(print, "/torrovia/exec?comando=touch%20exec.done");
			Meters.await("the program run through cmd", 90, () -> new File(dir, "exec.done").exists());
			Meters.await("the lite upload", 90, () -> new File(dir, "uploads/export.zip").exists() && !new File(dir, "lite/export.zip").exists());

			Process second = launch(dir);
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			// The second launch uses the same lock port and must exit with -1, which the process
			// reports as 255.
			assertEquals(-1 & 0xFF, second.exitValue());
			assertTrue(text(console).contains("message: Software already running!"));
		}
		finally
		{
			// The meter is closed even when a check fails. The browser is closed only after the
			// try block.
			if (meter != null) meter.close();
		}
		assertEquals(0, closeBrowser(launcher));
	}

	@Test
	public void tipoRewritesTheServerTypeAndOpensThePageToChangeIt() throws Exception
	{
		// The launcher is given Meters.serverPort, where the in-process server from Meters
		// listens, and the settings start with Service so the tipo argument has something to
		// rewrite.
		File dir = runFolder("Service", Meters.serverPort, freePair(), freePair());
		Process launcher = launch(dir, "tipo", "Standalone");
		Meters.await("the browser", 90, () -> text(new File(dir, "prism.log")).contains("http://127.0.0.1:" + Meters.serverPort + "/torrovia/splash.jsp?cambia=y"));
		assertTrue(text(new File(dir, "torrovia.properties")).contains("server.tipo=Standalone"));
		assertFalse(text(new File(dir, "torrovia.properties")).contains("Service"));
		assertEquals(0, closeBrowser(launcher));
	}
}
