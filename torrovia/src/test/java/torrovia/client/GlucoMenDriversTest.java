/*
 * Runs four GlucoMen serial drivers against meter programs on the socat pair from Meters. plug
 * starts a meter on the meter end and keeps it, so unplug can close it and call Meters.plug(0) for
 * a fresh pair after every test. read runs a driver by class name on the driver end, and
 * Meters.received returns the readings posted for the newest session. Other tests hand a driver a
 * file or a built record string instead of a port, or probe the port with
 * Utility.searchGlucometer.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import meters.GlucoMenAreoMeter;
import meters.GlucoMenPCMeter;
import meters.GlucoMenReadyMeter;
import meters.GlucoMenVisioMeter;
import meters.SerialMeter;

import org.junit.After;
import org.junit.Test;

/**
 * The GlucoMen drivers against their meter stand-ins on a socat pair, started as the program
 * starts them (StarterApplet.init, runMethod ricevi / getReaded).
 */
public class GlucoMenDriversTest
{
	/**
	 * Formats to the minute, so dates compare without seconds.
	 */
	static final SimpleDateFormat MINUTES = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * The driver end of pair 0, for example /tmp/torroviatty/ttyS0. Meters.plug recreates it at
	 * the same path.
	 */
	final String port = Meters.port(0);
	SerialMeter meter;

	SerialMeter plug(SerialMeter m) throws Exception
	{
		// begin returns the started meter, and keeping it in the field lets unplug close it.
		return meter = m.begin();
	}

	static String file(String... readings) throws Exception
	{
		return Meters.readings(readings).getPath();
	}

	String read(String driver, String serial) throws Exception
	{
		return Meters.read(Meters.init("1", driver), "1", serial, port);
	}

	@After
	public void unplug() throws Exception
	{
		// meter is null in tests that plug nothing, such as noMeterIsNotFound, and after an unplug
		// inside a test.
		if (meter != null) meter.close();
		meter = null;
		// Restarting socat drops any bytes an earlier session left in the pair.
		Meters.plug(0);
	}

	/** A date some days back, at the given time; the GlucoMen PC keeps no year. */
	static String daysAgo(int days, String time)
	{
		// The date is built from today, so it matches the year the driver gives to the yearless
		// records.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + time;
	}

	@Test
	public void glucoMenPC() throws Exception
	{
		// Three readings go in, two reach the server and the status counts 1. The test pins all
		// three numbers, and a trailing flag of 00 gives tipo 1 while 02 gives tipo 0.
		plug(new GlucoMenPCMeter(Meters.meterEnd(0), "123456", file(daysAgo(10, "08:15") + " 105 00", daysAgo(20, "21:30") + " 140 02",
				daysAgo(30, "07:00") + " 99 01"), 1000));
		assertEquals("FINISHED_1_" + port, read("GlucoMenPCDriver", "123456"));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(2, r.size());
		assertEquals("105", r.get(0).risultato);
		assertEquals(daysAgo(10, "08:15"), MINUTES.format(r.get(0).dt_esame));
		assertEquals(1, r.get(0).tipo);
		assertEquals("140", r.get(1).risultato);
		assertEquals(0, r.get(1).tipo);
	}

	@Test
	public void glucoMenReady() throws Exception
	{
		// The reading of 10000 does not arrive. Of the two that do, 105 comes back padded to
		// "0105" and the unit is mg/dL's code "1".
		plug(new GlucoMenReadyMeter(Meters.meterEnd(0), "A123400050678", file("2024-12-03 08:15 105", "2024-12-04 21:30 140",
				"2024-12-05 07:00 10000")));
		assertEquals("FINISHED_2_" + port, read("GlucoMenReadyDriver", "A123400050678"));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(2, r.size());
		assertEquals("0105", r.get(0).risultato);
		assertEquals("2024-12-03 08:15", MINUTES.format(r.get(0).dt_esame));
		assertEquals("1", r.get(1).um);
	}

	@Test
	public void glucoMenVisio() throws Exception
	{
		// Three lines go in, two readings arrive and the status says 1. The reading flagged 40
		// gets tipo 0.
		plug(new GlucoMenVisioMeter(Meters.meterEnd(0), "305419896", file("2024-12-03 08:15 300 00", "2024-12-04 13:30 140 40",
				"2024-12-05 07:00 99 80")));
		assertEquals("FINISHED_1_" + port, read("GlucoMenVisioDriver", "305419896"));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(2, r.size());
		assertEquals("300", r.get(0).risultato);
		assertEquals("2024-12-03 08:15", MINUTES.format(r.get(0).dt_esame));
		assertEquals(0, r.get(1).tipo);
		assertEquals("2024-12-04 13:30", MINUTES.format(r.get(1).dt_esame));
	}

	@Test
	public void glucoMenAreo() throws Exception
	{
		// With the meter in mmol/L, 5.4 stays as written and the unit becomes "2", buildUM's code
		// for mmol/L. Flag 02 sets pre_pasto and flag 08 sets attivita.
		plug(new GlucoMenAreoMeter(Meters.meterEnd(0), "LX0123456", file("2024-12-03 08:15 5.4 02", "2024-12-04 21:30 7.1 08"), "mmol/L"));
		assertEquals("FINISHED_2_" + port, read("GlucoMenAreoDriver", "LX0123456"));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(2, r.size());
		assertEquals("5.4", r.get(0).risultato);
		assertEquals("2", r.get(0).um);
		assertEquals("2024-12-03 08:15", MINUTES.format(r.get(0).dt_esame));
		assertTrue(r.get(0).pre_pasto);
		assertTrue(r.get(1).attivita);
	}

	@Test
	public void wrongSerialGetsnAndEmptyMeter() throws Exception
	{
		plug(new GlucoMenPCMeter(Meters.meterEnd(0), "123456", file(daysAgo(10, "08:15") + " 105 00"), 1000));
		// Each driver answers a wrong serial with the serial it found. The Areo meter also answers
		// GlucoMenAreo2kDriver and GlucoMenLX2Driver.
		assertEquals("#ERROR_WRONG_SERIAL#_123456", read("GlucoMenPCDriver", "654321"));
		unplug();
		plug(new GlucoMenReadyMeter(Meters.meterEnd(0), "A123400050678", file("2024-12-03 08:15 105")));
		assertEquals("#ERROR_WRONG_SERIAL#_A123400050678", read("GlucoMenReadyDriver", "B123400050678"));
		assertEquals("A123400050678", read("GlucoMenReadyDriver", "GETSN"));
		unplug();
		plug(new GlucoMenAreoMeter(Meters.meterEnd(0), "LX0123456", file("2024-12-03 08:15 105 00"), "mg/dL"));
		assertEquals("#ERROR_WRONG_SERIAL#_LX0123456", read("GlucoMenAreo2kDriver", "LX0000000"));
		assertEquals("LX0123456", read("GlucoMenLX2Driver", "GETSN"));
		unplug();
		plug(new GlucoMenAreoMeter(Meters.meterEnd(0), "LX0123456", file(), "mg/dL"));
		// With "guest" as the serial and an empty readings file, the read still finishes, with 0
		// readings.
		assertEquals("FINISHED_0_" + port, read("GlucoMenAreoDriver", "guest"));
	}

	@Test
	public void glucoMenReadyFindsNoMeterAfterAReadOrOnAnEchoThatStops() throws Exception
	{
		// The StarterApplet is kept so that the second session reuses the same driver object.
		StarterApplet sa = Meters.init("1", "GlucoMenReadyDriver");
		plug(new GlucoMenReadyMeter(Meters.meterEnd(0), "A123400050678", file("2024-12-03 08:15 105")));
		assertEquals("FINISHED_1_" + port, Meters.read(sa, "1", "A123400050678", port));
		unplug();
		// a port that echoes the probe and then stays silent
		File echo = File.createTempFile("echo", ".bin");
		echo.deleteOnExit();
		// The file holds the single byte 0x80. readFromFile points the driver at it in place of
		// the port.
		Files.write(echo.toPath(), new byte[] {(byte) 0x80});
		((Driver) Client.getClient().drivers.get("1")).readFromFile(echo);
		// the same driver, so its answer is the last session's until this one ends
		sa.runMethod("1", "ricevi", "A123400050678", null);
		// The check waits for a leading "#" rather than any answer, because the first session's
		// FINISHED answer would end the wait at once.
		Meters.await("the second session", 90, () -> sa.runMethod("1", "getReaded", null, null).startsWith("#"));
		assertEquals("#NOT_FIND#", sa.runMethod("1", "getReaded", null, null));
	}

	/** The records of a dump, the last one short: the GlucoMen PC's with a byte more, the Visio's without its last byte. */
	@Test
	public void glucoMenPCAndVisioReadADumpThatEndsInAShortRecord() throws Exception
	{
		File dump = File.createTempFile("memory", ".bin");
		dump.deleteOnExit();
		// dumpTo writes the memory image of two readings into the file, and _elabora parses it
		// without a port or session.
		GlucoMenPCMeter.dumpTo("123456", file(daysAgo(10, "08:15") + " 105 00", daysAgo(20, "21:30") + " 140 00"), dump.getPath());
		GlucoMenPCDriver pc = new GlucoMenPCDriver();
		// The serial is set by hand because no ricevi call sets it.
		pc.serial = "123456";
		Fcr fcr = new Fcr();
		// ISO-8859-1 turns each byte into one char, so the binary dump reaches _elabora unchanged.
		// The "\r" is appended to end the data.
		assertFalse(pc._elabora(fcr, new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1) + "\r"));
		assertEquals(2, fcr.vEsami.size());

		String record = "i\0\10\17\3\14\30\0\0\0\0\0\0";
		fcr = new Fcr();
		// The record is 13 chars long. The second copy has one byte changed and is cut to 12
		// chars, so the line ends in a short record.
		String line = "\2" + record + record.replace('\30', '\31').substring(0, 12);
		assertFalse(new GlucoMenVisioDriver()._elabora(fcr, line, GlucoMenVisioDriver.RESULTS));
		assertEquals(2, fcr.vEsami.size());
		assertEquals("105", ((Fcr.Esame) fcr.vEsami.get(1)).risultato);
		assertEquals("2025-12-03 08:15", MINUTES.format(((Fcr.Esame) fcr.vEsami.get(1)).dt_esame));
	}

	@Test
	public void noMeterIsNotFound() throws Exception
	{
		// On a fresh pair with no meter, every driver must answer #NOT_FIND#. The driver name is
		// the assertion message.
		for (String driver : new String[] {"GlucoMenPCDriver", "GlucoMenReadyDriver", "GlucoMenVisioDriver", "GlucoMenAreoDriver"})
			assertEquals(driver, "#NOT_FIND#", read(driver, "123456"));
	}

	@Test
	public void searchProbesAnswerTheSerial() throws Exception
	{
		plug(new GlucoMenReadyMeter(Meters.meterEnd(0), "A123400050678", file()));
		// The second argument differs by meter: 16 for the Ready and 2 for the Areo. Each probe
		// returns the serial.
		assertEquals("A123400050678", new Utility().searchGlucometer(Meters.identifier(port), 16));
		unplug();
		plug(new GlucoMenAreoMeter(Meters.meterEnd(0), "LX0123456", file(), "mg/dL"));
		assertEquals("LX0123456", new Utility().searchGlucometer(Meters.identifier(port), 2));
	}
}
