import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import hosts.InstallerHost;

import org.junit.Test;

/** The installer scripts, evaluated as the installer does it (InstallerHost). */
public class InstallerScriptsTest
{
	/**
	 * Arguments alternate name and value, so evaluate(s, "a", 1, "b", 2) sets a=1 and b=2; an odd
	 * count throws ArrayIndexOutOfBoundsException at the last name.
	 */
	static Object evaluate(String script, Object... variables) throws Exception
	{
		InstallerHost host = new InstallerHost();
		for (int i = 0; i < variables.length; i += 2)
			host.setVariable((String) variables[i], variables[i + 1]);
		return host.evaluate(script);
	}

	/** A port held busy on the address CheckFreePort probes, if nothing holds it already. */
	static ServerSocket hold(int port)
	{
		try
		{
			// Backlog 0 takes the default. Any failure to bind, not only a busy port, gives null.
			return new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		}
		catch (Exception busyAlready)
		{
			return null;
		}
	}

	/**
	 * True only if the port could be bound just now; the socket is closed at once, so the port is
	 * not kept.
	 */
	static boolean free(int port) throws Exception
	{
		ServerSocket s = hold(port);
		if (s != null) s.close();
		return s != null;
	}

	@Test
	public void lockFolderUpdateAndUnitScripts() throws Exception
	{
		assertEquals(Boolean.TRUE, evaluate("I4jScript_Internal_14"));
		assertTrue(new File("/var/lock").isDirectory());
		// Script 15 is expected to answer exactly the confirmed-update flag it is given.
		assertEquals(Boolean.TRUE, evaluate("I4jScript_Internal_15", "sys.confirmedUpdateInstallation", Boolean.TRUE));
		assertEquals(Boolean.FALSE, evaluate("I4jScript_Internal_15", "sys.confirmedUpdateInstallation", Boolean.FALSE));
		InstallerHost host = new InstallerHost();
		host.setVariable("rbUm", 3);
		// Script 17 is expected to raise rbUm by one, here from 3 to 4.
		host.evaluate("I4jScript_Internal_17");
		assertEquals(4, host.getVariable("rbUm"));
	}

	@Test
	public void macOSScriptsAnswerFalseHere() throws Exception
	{
		for (String s : new String[] {"18", "24", "25", "26"})
			assertEquals(Boolean.FALSE, evaluate("I4jScript_Internal_" + s));
	}

	@Test
	public void portScriptsAnswerAFreePortPastABusyOne() throws Exception
	{
		// A port that something else already holds gives null but stays busy all the same; finally
		// closes only the sockets held here.
		ServerSocket[] busy = {hold(8080), hold(8081), hold(11111)};
		try
		{
			int server = Integer.parseInt((String) evaluate("I4jScript_Internal_19"));
			int afterServer = Integer.parseInt((String) evaluate("I4jScript_Internal_20", "serverPort", 8080));
			int lock = Integer.parseInt((String) evaluate("I4jScript_Internal_21"));
			// Each answer must lie past both held ports and still be bindable once the scripts
			// have run.
			assertTrue(server > 8081 && free(server));
			assertTrue(afterServer > 8081 && free(afterServer));
			assertTrue(lock > 11111 && free(lock));
		}
		finally
		{
			for (ServerSocket s : busy)
				if (s != null) s.close();
		}
	}

	/** Scripts 22 and 23 read Windows' variables, so the host runs with them set. */
	static String windows(String script, String architecture, String wow64) throws Exception
	{
		// Uses the same java and classpath as the test, so the child finds the same script
		// classes.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"hosts.InstallerHost", script);
		pb.environment().put("PROCESSOR_ARCHITECTURE", architecture);
		if (wow64 != null) pb.environment().put("PROCESSOR_ARCHITEW6432", wow64);
		// Standard error is merged into the output, so reading that one stream to its end cannot
		// stall on a full error pipe.
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		// With no result line, for example after a crash, the whole output is returned, so the
		// failed assertion shows it.
		return out.lines().filter(l -> l.startsWith("result=")).findFirst().orElse(out);
	}

	@Test
	public void windowsBitnessScripts() throws Exception
	{
		assertEquals("result=true", windows("I4jScript_Internal_22", "x86", null));
		assertEquals("result=false", windows("I4jScript_Internal_23", "x86", null));
		assertEquals("result=false", windows("I4jScript_Internal_22", "AMD64", null));
		assertEquals("result=true", windows("I4jScript_Internal_23", "AMD64", null));
		// An x86 process that has PROCESSOR_ARCHITEW6432 set to AMD64 runs on 64-bit Windows.
		// Script 22 is only required not to answer true there.
		assertEquals("result=true", windows("I4jScript_Internal_23", "x86", "AMD64"));
		assertNotEquals("result=true", windows("I4jScript_Internal_22", "x86", "AMD64"));
	}
}
