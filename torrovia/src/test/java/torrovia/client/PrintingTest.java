/*
 * Runs MainApplet.print with sessions whose payloads are put straight into
 * Acme.Serve.Main.received, then waits for MainApplet's worker with workerDone. Output of CUPS'
 * PDF printer is found by comparing listings of $HOME/PDF before and after printing. Printers
 * chosen per report are kept in client_print.properties under a temporary user.home. The dialog
 * test answers the printer question by driving its AWT components on the event thread.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.view.JasperViewer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torrovia.MainApplet;

/**
 * Printing as /torrovia/print starts it: MainApplet.print schedules ClientPrint2 on the worker, which
 * takes the print queue of the session from the server stand-in. A print without preview goes to
 * CUPS' PDF printer, whose output lands in $HOME/PDF.
 */
public class PrintingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses the HOME variable, not user.home, so setUp changing user.home does not move this
	 * folder.
	 */
	static final File CUPS_PDF = new File(System.getenv("HOME"), "PDF");
	MainApplet ma = new MainApplet();
	File properties;

	@Before
	public void setUp() throws Exception
	{
		// user.home is set before init, so client_print.properties and the redirected logs land in
		// the temporary root.
		System.setProperty("user.home", tmp.getRoot().getPath());
		properties = new File(tmp.getRoot(), "client_print.properties");
		ma.init(new URL("http://127.0.0.1:" + Meters.serverPort + "/torrovia/lib/"));
	}

	/** A session whose readings the server stand-in holds. */
	static String session(String name)
	{
		Fcr fcr = new Fcr();
		fcr.serial = "7071203";
		fcr.addEsame("Glucose", "105", 105, null, "mg/dL", null, null, Date.valueOf("2024-12-03"), 1, false, false, false, false, false, false);
		fcr.addEsame("Glucose", "140", 140, null, "mg/dL", null, null, Date.valueOf("2024-12-04"), 1, false, false, false, false, false, false);
		List<Object[]> payloads = new ArrayList<Object[]>();
		// The first element, "1820", appears ahead of the serial in each report line, as the
		// assertions in the preview test expect.
		payloads.add(new Object[] {"1820", new java.util.Date(), fcr});
		Acme.Serve.Main.received.put(name, payloads);
		return name;
	}

	/** Waits until the worker has run what was scheduled before. */
	static void workerDone() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		// The latch is scheduled after the print, and it fails the test if the worker does not
		// reach it within 120 seconds.
		MainApplet.w.schedule(done::countDown);
		assertTrue(done.await(120, TimeUnit.SECONDS));
	}

	static List<String> pdfs()
	{
		String[] names = CUPS_PDF.list();
		// list returns null when the folder does not exist, and that counts as no files.
		return names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
	}

	static String text(File pdf) throws Exception
	{
		PdfReader reader = new PdfReader(pdf.getPath());
		try
		{
			// Only the first page is read, and both readings are expected on it.
			return new PdfTextExtractor(reader).getTextFromPage(1);
		}
		finally
		{
			reader.close();
		}
	}

	static Properties stored(File f) throws Exception
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		return p;
	}

	/** A new file of the PDF printer, waited for (bounded). */
	static void awaitPrinted(List<String> before) throws Exception
	{
		Meters.await("the PDF printer's output", 60, () -> {
			List<String> now = pdfs();
			now.removeAll(before);
			// Only the first new name is checked, and it must have a length above zero, because
			// the file can appear before it is written.
			return !now.isEmpty() && new File(CUPS_PDF, now.get(0)).length() > 0;
		});
	}

	@Test
	public void pdfPreviewOpensTheExportedReportThroughRundll32() throws Exception
	{
		File log = new File(System.getenv("RUNDLL32_LOG"));
		// Deleting the log stops a leftover from an earlier run from passing the wait.
		log.delete();
		// With "S" and preview on, the report goes to a file whose path the rundll32 command
		// writes to the log. With "N" and preview on, the next test expects the JasperViewer.
		ma.print(session("printpdf"), "S", true);
		workerDone();
		// rundll32 runs apart from the worker
		Meters.await("rundll32", 30, () -> log.exists() && log.length() > 0);
		List<String> noted = Files.readAllLines(log.toPath());
		assertEquals(1, noted.size());
		String report = text(new File(noted.get(0)));
		assertTrue(report, report.contains("1820 7071203 2024-12-03 00:00 105 mg/dL"));
		assertTrue(report.contains("1820 7071203 2024-12-04 00:00 140 mg/dL"));
		assertEquals(100, MainApplet.getProgress());
	}

	@Test
	public void previewOpensTheViewer() throws Exception
	{
		ma.print(session("printview"), "N", true);
		workerDone();
		JasperViewer viewer = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof JasperViewer && f.isVisible()) viewer = (JasperViewer) f;
		assertNotNull(viewer);
		viewer.dispose();
	}

	@Test
	public void printsOnTheRememberedPrinterAndStoresItAgain() throws Exception
	{
		Files.write(properties.toPath(), "readings=PDF\n".getBytes());
		List<String> before = pdfs();
		ma.print(session("printcups"), "N", false);
		workerDone();
		awaitPrinted(before);
		assertEquals("PDF", stored(properties).getProperty("readings"));
		assertEquals(100, MainApplet.getProgress());
	}

	@Test
	public void emptyQueuePrintsNothingAndAGonePrinterIsAskedAgain() throws Exception
	{
		Files.write(properties.toPath(), "readings=Gone\nother=PDF\n".getBytes());
		// The empty session prints nothing, and the unreachable printer stays stored as "Gone".
		ma.print("nothingtoprint", "N", false);
		workerDone();
		assertEquals("Gone", stored(properties).getProperty("readings"));

		List<String> before = pdfs();
		ma.print(session("printasked"), "N", false);
		Dialog[] asked = new Dialog[1];
		Meters.await("the printer question", 60, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isVisible() && "Select Printer for: Readings".equals(((Dialog) w).getTitle())) asked[0] = (Dialog) w;
			return asked[0] != null;
		});
		final Dialog dialog = asked[0];
		// On the event thread, selects PDF, ticks the checkbox and fires every button listener
		// with "Ok". The test then expects both entries to hold PDF.
		EventQueue.invokeAndWait(() -> {
			for (Component c : dialog.getComponents())
			{
				if (c instanceof Choice) ((Choice) c).select("PDF");
				if (c instanceof Checkbox) ((Checkbox) c).setState(true);
			}
			for (Component c : dialog.getComponents())
				if (c instanceof Button)
					for (ActionListener l : ((Button) c).getActionListeners())
						l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Ok"));
		});
		workerDone();
		awaitPrinted(before);
		Properties p = stored(properties);
		assertEquals("PDF", p.getProperty("readings"));
		assertEquals("PDF", p.getProperty("other"));
		assertFalse(dialog.isVisible());
	}

	@Test
	public void redirectLogsTeesTheOutputIntoTheFiles() throws Exception
	{
		// The original streams are restored in finally, so later tests print to the console again.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(console, true));
			System.setErr(new PrintStream(console, true));
			// The relative paths end up under the temporary user.home, as the file checks below
			// show.
			MainApplet.redirectLogs("logs/err.txt", "logs/out.txt");
			System.out.println("an output line");
			System.err.println("an error line");
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(console.toString().contains("an output line"));
		assertTrue(console.toString().contains("an error line"));
		// Each file gets only its own stream's line, while the console got both.
		assertEquals("an output line\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/out.txt").toPath())));
		assertEquals("an error line\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/err.txt").toPath())));
	}
}
