/*
 * Drives the client window through StarterApplet.init with two tabs. It loads one driver's memory
 * from a dumped file, reads it through the applet call, then checks the readings, the comm trace
 * and the closing question. TraceInputStream and Fct are also tested on their own. Windows are
 * found through the AWT frame and window lists, and buttons are pressed on the event thread.
 */
package torrovia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import meters.GlucoMenPCMeter;
import torrovia.UserDriver;

import org.junit.Test;

/** The client window, the comm trace and Fct. */
public class ClientWindowTest
{
	/**
	 * The last Main in the frame list, or null; windows left over from earlier tests may still be
	 * listed.
	 */
	static Main newestMain()
	{
		Main rv = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof Main) rv = (Main) f;
		return rv;
	}

	@Test
	public void initOpensTheWindowWithATabPerDriverThatReadsAFileFirstAndClosesOnYes() throws Exception
	{
		// One pair per tab with nothing answering on them, so data can only come from the file.
		Meters.plug(0);
		Meters.plug(1);
		Hashtable params = new Hashtable();
		params.put("JSESSIONID", "window");
		params.put("baseURL", new URL("http://127.0.0.1:" + Meters.serverPort + "/torrovia/lib/"));
		// Tab names separated by |, each naming its driver class through <name>_driverClassName.
		params.put("strumenti", "pcwindow|areo");
		params.put("pcwindow_driverClassName", "GlucoMenPCDriver");
		params.put("areo_driverClassName", "GlucoMenAreoDriver");
		StarterApplet sa = new StarterApplet();
		sa.init(params);

		Main main = newestMain();
		assertTrue(main.isVisible());
		// One tab per name, in the listed order.
		assertEquals(2, main.cp.tab.getTabCount());
		assertEquals("pcwindow", main.cp.tab.getTitleAt(0));
		assertEquals("areo", main.cp.tab.getTitleAt(1));

		// a meter's memory loaded from a file is read ahead of the silent port
		File readings = Meters.readings("2024-12-03 08:15 105 00", "2024-11-03 09:00 120 00");
		File dump = File.createTempFile("memory", ".bin");
		dump.deleteOnExit();
		GlucoMenPCMeter.dumpTo("123456", readings.getPath(), dump.getPath());
		Driver pc = (Driver) Client.getClient().drivers.get("pcwindow");
		pc.readFromFile(dump);
		// With a null port and the file loaded, the two readings come from the file and reach the
		// server.
		assertTrue(Meters.read(sa, "pcwindow", "123456", null).startsWith("FINISHED_2_"));
		assertEquals(2, Meters.received().size());
		// and the session's bytes are in the trace at the file-system root
		assertArrayEquals(Files.readAllBytes(dump.toPath()), Files.readAllBytes(new File("/torrovia_trace_pcwindow.txt").toPath()));

		// Closing is sent on the event thread; the window asks first instead of closing.
		EventQueue.invokeLater(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)));
		// One-slot array, so the lambda can hand back the button it finds.
		AbstractButton[] yes = new AbstractButton[1];
		Meters.await("the question", 20, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible()) yes[0] = (AbstractButton) UserDriver.find(w, AbstractButton.class, "Yes");
			return yes[0] != null;
		});
		EventQueue.invokeLater(yes[0]::doClick);
		Meters.await("the window closed", 20, () -> !main.isVisible());
		// Answering Yes hides the window and leaves no driver registered.
		assertTrue(Client.getClient().drivers.isEmpty());
	}

	@Test
	public void traceInputStreamCopiesExactlyTheBytesRead() throws Exception
	{
		byte[] data = "0123456789abcdefghij".getBytes();
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		TraceInputStream in = new TraceInputStream(new ByteArrayInputStream(data), trace);
		// Reads of 1, 4 and 5 bytes: the trace holds the first 10 bytes and nothing more.
		in.read();
		in.read(new byte[4]);
		in.read(new byte[10], 2, 5);
		assertEquals("0123456789", trace.toString());
		// The remaining 10 bytes, then end of stream, which adds nothing, so the trace equals the
		// whole input.
		in.read(new byte[100]);
		assertEquals(-1, in.read());
		assertArrayEquals(data, trace.toByteArray());
	}

	@Test
	public void fctHoldsTwoAccessesWithTheirTests()
	{
		Fct fct = new Fct();
		Fct.Accesso first = fct.addAccesso();
		Fct.Accesso second = fct.addAccesso();
		Fct.Esame glucose = new Fct.Esame();
		Fct.Esame hba1c = new Fct.Esame();
		Fct.Esame other = new Fct.Esame();
		fct.addEsame(first, glucose);
		fct.addEsame(first, hba1c);
		fct.addEsame(second, other);
		assertEquals(2, fct.vAccessi.size());
		assertEquals(2, first.esami.size());
		// Each access keeps its own tests, in the order they were added.
		assertEquals(hba1c, first.esami.get(1));
		assertEquals(1, second.esami.size());
	}
}
