/*
 * Runs the serial meter drivers end to end. Each test plugs a socat pair and puts an ArkrayMeter
 * with a model, a serial and a readings file on one end. It starts the driver on the other end
 * through StarterApplet and checks the final status message and the readings the local server
 * received. The messages take the forms FINISHED_<count>_<port>, #ERROR_WRONG_SERIAL#_<meter
 * serial>, #ERROR_WRONG_STRUMENT# and #NOT_FIND#. A few tests call a line parser or the port
 * search directly.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import meters.ArkrayMeter;
import meters.SerialMeter;

import org.junit.After;
import org.junit.Test;

/**
 * The Arkray-protocol drivers against the meter stand-in on a socat pair, started as the
 * program starts them (StarterApplet.init, runMethod ricevi / getReaded).
 */
public class ArkrayDriversTest
{
	static final String SERIAL = "7071203";
	/** a reading, an after-meal one, a control one and a deleted one */
	static final String[] READINGS = {"2024-12-03 08:15 300 00", "2024-12-04 21:30 95 10", "2024-12-05 07:00 120 04",
			"2024-12-05 07:05 130 08"};
	/**
	 * The program end of pair 0; drivers are pointed at it, and finished messages end with its
	 * name.
	 */
	final String port = Meters.port(0);
	/**
	 * Meter of the current test, null until plug and closed by unplug.
	 */
	SerialMeter meter;

	void plug(String model, String... readings) throws Exception
	{
		Meters.plug(0);
		// The meter serves the readings written to a file, and begin returns the running meter.
		meter = new ArkrayMeter(Meters.meterEnd(0), model, SERIAL, Meters.readings(readings).getPath()).begin();
	}

	/** A meter that is unplugged (its socat pair ended) as it is about to send a text holding the given one. */
	void plugUnpluggedAt(String model, final String text) throws Exception
	{
		Meters.plug(0);
		meter = new ArkrayMeter(Meters.meterEnd(0), model, SERIAL, Meters.readings(READINGS).getPath())
		{
			protected void send(String s) throws IOException
			{
				// Kills the pair instead of sending, so the driver's port goes silent in the
				// middle of the exchange; any other text goes out as usual.
				if (s.contains(text)) Meters.socat[0].destroy();
				else super.send(s);
			}
		}.begin();
	}

	String read(String driver, String serial) throws Exception
	{
		// Registers the driver under id 1, starts it with the serial on the port and returns its
		// last status message.
		return Meters.read(Meters.init("1", driver), "1", serial, port);
	}

	@After
	public void unplug() throws Exception
	{
		// Also called mid-test to swap meters; does nothing when no meter was plugged.
		if (meter != null) meter.close();
	}

	/** The two counted readings of READINGS, as the "D|" record drivers leave them at the server. */
	List<Fcr.Esame> assertRecordReadings(String driver, String model) throws Exception
	{
		// Of the four readings only the first two count for these drivers, hence FINISHED_2 and
		// two records.
		plug(model, READINGS);
		assertEquals("FINISHED_2_" + port, read(driver, SERIAL));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(2, r.size());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals("300", r.get(0).risultato);
		assertEquals("1", r.get(0).um);
		assertEquals("2024-12-03 08:15", f.format(r.get(0).dt_esame));
		assertEquals("95", r.get(1).risultato);
		assertEquals("2024-12-04 21:30", f.format(r.get(1).dt_esame));
		return r;
	}

	@Test
	public void glucoCardRecordProtocol() throws Exception
	{
		plug("GT-1650", READINGS);
		assertEquals("FINISHED_2_" + port, read("GlucoCardMemoryPCDriver", SERIAL));
		List<Fcr.Esame> r = Meters.received();
		// the control reading is sent as tipo 0, the deleted one is not on the meter
		assertEquals(3, r.size());
		assertEquals("300", r.get(0).risultato);
		assertEquals("Glucose", r.get(0).id_str_ana);
		assertEquals("1", r.get(0).um);
		assertEquals("2024-12-03 08:15", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(r.get(0).dt_esame));
		// Flag 00 is not after meal and flag 10 is; a normal reading has tipo 1 and the control
		// reading tipo 0.
		assertFalse(r.get(0).post_meal);
		assertTrue(r.get(1).post_meal);
		assertEquals(1, r.get(1).tipo);
		assertEquals(0, r.get(2).tipo);
	}

	@Test
	public void gt1820() throws Exception
	{
		List<Fcr.Esame> r = assertRecordReadings("GlucoMeter1820Driver", "GT-1820");
		assertFalse(r.get(0).post_meal);
		assertTrue(r.get(1).post_meal);
	}

	@Test
	public void gt1810() throws Exception
	{
		assertRecordReadings("GlucoMeter1810Driver", "GT-1810");
	}

	@Test
	public void glucoMenGM() throws Exception
	{
		assertTrue(assertRecordReadings("GlucoMenGMDriver", "V1meter").get(1).post_meal);
	}

	@Test
	public void glucoXMeter() throws Exception
	{
		assertTrue(assertRecordReadings("GlucoXMeterDriver", "GT-1910").get(1).post_meal);
	}

	@Test
	public void glucoFixID() throws Exception
	{
		assertTrue(assertRecordReadings("GlucoFixIDDriver", "V1meter").get(1).post_meal);
	}

	@Test
	public void glucocardMXReadsTheSecondFlagByteAndElapsedTime() throws Exception
	{
		// Readings with two flag bytes and an elapsed-time byte; the one flagged 04 is not
		// counted, which leaves two.
		plug("GT-1960", "2024-12-03 08:15 300 00 01 00", "2024-12-04 21:30 95 00 62 1E", "2024-12-05 07:00 120 04 00 00");
		assertEquals("FINISHED_2_" + port, read("GlucocardMXDriver", SERIAL));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(2, r.size());
		// A second byte of 01 marks before meal; 62 on the second reading sets after meal,
		// activity and hypo together, and 1E is read as hex, giving 30.
		assertTrue(r.get(0).pre_pasto);
		assertFalse(r.get(0).post_pasto);
		assertTrue(r.get(1).post_pasto && r.get(1).attivita && r.get(1).hypo);
		assertEquals(30, r.get(1).afterMealElapsedTime);
	}

	@Test
	public void wrongSerialOrModelEndsWithItsMessage() throws Exception
	{
		plug("GT-1650", READINGS);
		assertEquals("#ERROR_WRONG_SERIAL#_" + SERIAL, read("GlucoCardMemoryPCDriver", "1111111"));
		unplug();
		plug("GT-1820", READINGS);
		assertEquals("#ERROR_WRONG_SERIAL#_" + SERIAL, read("GlucoMeter1820Driver", "1111111"));
		// A wrong serial sends nothing to the server.
		assertEquals(0, Meters.received().size());
		unplug();
		plug("V1meter", READINGS);
		assertEquals("#ERROR_WRONG_SERIAL#_" + SERIAL, read("GlucoMenGMDriver", "1111111"));
		unplug();
		plug("GT-1820", READINGS);
		// A meter model the driver does not serve gets its own refusal, even with the right
		// serial.
		assertEquals("#ERROR_WRONG_STRUMENT#", read("GlucoMeter1810Driver", SERIAL));
	}

	@Test
	public void getsnAnswersTheSerialAndGuestTakesAnyMeter() throws Exception
	{
		plug("GT-1820", READINGS);
		// GETSN answers with the meter's serial and takes no readings.
		assertEquals(SERIAL, read("GlucoMeter1820Driver", "GETSN"));
		unplug();
		plug("V1meter", READINGS);
		assertEquals(SERIAL, read("GlucoMenGMDriver", "GETSN"));
		unplug();
		plug("V1meter", READINGS);
		// guest reads any meter; the Fcr kept under the session, third element of the first
		// record, carries serial guest.
		assertEquals("FINISHED_2_" + port, read("GlucoMenGMDriver", "guest"));
		assertEquals("guest", ((Fcr) Acme.Serve.Main.received.get(Client.getClient().jSessionId).get(0)[2]).serial);
	}

	@Test
	public void emptyMeterFinishesWithNoneAndNoMeterIsNotFound() throws Exception
	{
		plug("GT-1820");
		assertEquals("FINISHED_0_" + port, read("GlucoMeter1820Driver", SERIAL));
		unplug();
		Meters.plug(0);
		// A pair with nothing on its far end: the search finds no meter.
		assertEquals("#NOT_FIND#", read("GlucoMenGMDriver", SERIAL));
	}

	@Test
	public void glucoCardOrderAndResultRecordsWithFewerFieldsAreRead()
	{
		GlucoCardMemoryPCDriver driver = new GlucoCardMemoryPCDriver();
		Fcr fcr = new Fcr();
		// An order record adds no reading, and a result record with fewer fields still adds one
		// with tipo 1; both calls return false.
		assertFalse(driver._elabora(fcr, "O|1||^^^Glucose"));
		assertFalse(driver._elabora(fcr, "R|1|^^^Glucose|105|mg/dL^|N"));
		assertEquals(1, fcr.vEsami.size());
		assertEquals("105", ((Fcr.Esame) fcr.vEsami.get(0)).risultato);
		assertEquals(1, ((Fcr.Esame) fcr.vEsami.get(0)).tipo);
	}

	@Test
	public void serialNumberIsReadAndWritten() throws Exception
	{
		plug("GT-1650", READINGS);
		StarterApplet sa = Meters.init("1", "GlucoCardMemoryPCDriver");
		// runMethod calls the named method of driver 1; the new serial is read back after
		// setSerialNumber.
		assertEquals(SERIAL, sa.runMethod("1", "getSerialNumber", null, null));
		sa.runMethod("1", "setSerialNumber", "7071204", null);
		assertEquals("7071204", sa.runMethod("1", "getSerialNumber", null, null));
	}

	@Test
	public void searchProbesAnswerTheSerialAt9600And19200() throws Exception
	{
		CommPortIdentifier id = Meters.identifier(port);
		plug("GT-1820", READINGS);
		// Probe codes 1 and 5 find the serial of the two models, which the test name ties to 9600
		// and 19200 baud.
		assertEquals(SERIAL, new Utility().searchGlucometer(id, 1));
		unplug();
		plug("V1meter", READINGS);
		assertEquals(SERIAL, new Utility().searchGlucometer(id, 5));
	}

	@Test
	public void searchProbeOfAMeterUnpluggedBeforeItsSerialFindsNothing() throws Exception
	{
		plugUnpluggedAt("GT-1820", "S|");
		// The meter drops before the text holding S| goes out, so the search returns an empty
		// string.
		assertEquals("", new Utility().searchGlucometer(Meters.identifier(port), 1));
	}
}
