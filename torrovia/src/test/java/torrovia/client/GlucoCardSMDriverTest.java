/*
 * Checks the GlucoCard SM USB driver by switching the meter on and off through files: plug writes
 * the reading lines to the file named by GLUCOCARD_SM_READINGS and then creates the marker file,
 * and unplug deletes the marker after each test. read runs the driver through Meters.init and
 * Meters.read with no serial port, so each test checks a status string and then the readings the
 * server got, from Meters.received. The last test calls UtilityUSB.receiveFromSM directly on a HID
 * device opened by vendor and product id.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.junit.After;
import org.junit.Test;

/**
 * The GlucoCard SM on USB, played by the stand-in libhidapi: plugged while the file
 * GLUCOCARD_SM_PLUGGED exists, serial GLUCOCARD_SM_SERIAL, readings from GLUCOCARD_SM_READINGS.
 */
public class GlucoCardSMDriverTest
{
	static final String SERIAL = System.getenv("GLUCOCARD_SM_SERIAL");
	/**
	 * GLUCOCARD_SM_PLUGGED must be set, because new File(null) throws NullPointerException and
	 * class initialization fails.
	 */
	static final File PLUGGED = new File(System.getenv("GLUCOCARD_SM_PLUGGED"));

	static void plug(String... readings) throws Exception
	{
		PLUGGED.getParentFile().mkdirs();
		// The readings are written before the marker exists, so the meter appears with its
		// readings already in place.
		Files.write(new File(System.getenv("GLUCOCARD_SM_READINGS")).toPath(), Arrays.asList(readings));
		PLUGGED.createNewFile();
	}

	@After
	public void unplug()
	{
		// delete simply returns false when the marker is already gone, so calling unplug a second
		// time after an explicit call is harmless.
		PLUGGED.delete();
	}

	static String read(String serial) throws Exception
	{
		return Meters.read(Meters.init("sm", "GlucoCardSMDriver"), "sm", serial, null);
	}

	@Test
	public void readsTheMeterWithItsFlagsAndRange() throws Exception
	{
		// Six lines go in and the status counts four. The test pins 105 as "0105", 15 as "LO" and
		// 700 as "HI", with flags 08, then 30, then bedtime on the fourth reading.
		plug("2024-12-03 08:15 105 00", "2024-12-04 21:30 15 08", "2024-12-05 07:00 700 30", "2024-12-05 07:05 99 01",
				"2024-12-05 07:10 98 02", "2024-12-06 22:00 110 80");
		assertEquals("FINISHED_4_USB", read(SERIAL));
		List<Fcr.Esame> r = Meters.received();
		assertEquals(4, r.size());
		assertEquals("0105", r.get(0).risultato);
		// "1" is the code buildUM in Meters.init gives to mg/dL.
		assertEquals("1", r.get(0).um);
		assertEquals("2024-12-03 08:15", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(r.get(0).dt_esame));
		assertFalse(r.get(0).pre_pasto || r.get(0).post_pasto || r.get(0).hypo || r.get(0).bedtime);
		assertEquals("LO", r.get(1).risultato);
		assertTrue(r.get(1).pre_pasto);
		assertEquals("HI", r.get(2).risultato);
		assertTrue(r.get(2).post_pasto && r.get(2).hypo);
		assertTrue(r.get(3).bedtime);
	}

	@Test
	public void wrongSerialGetsnAndNoDevice() throws Exception
	{
		plug("2024-12-03 08:15 105 00");
		// A serial that does not match is answered with the serial actually found, and GETSN
		// returns that serial instead of reading.
		assertEquals("#ERROR_WRONG_SERIAL#_" + SERIAL, read("SM0000000"));
		assertEquals(SERIAL, read("GETSN"));
		unplug();
		assertEquals("#NOT_FIND#", read(SERIAL));
	}

	@Test
	public void receiveFromSMAnswersTheSerial() throws Exception
	{
		plug();
		// A null serial number asks hid4java for any device with this vendor and product id. The
		// device is closed in finally even when the assertion fails.
		HidDevice device = HidManager.getHidServices().getHidDevice(0xefb, 0x18, null);
		try
		{
			assertEquals(SERIAL, UtilityUSB.receiveFromSM(device));
		}
		finally
		{
			device.close();
		}
	}
}
