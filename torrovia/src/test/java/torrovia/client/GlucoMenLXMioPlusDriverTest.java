/*
 * Feeds the LX Mio Plus block parser from byte arrays instead of a port, through a
 * GlucoMenAreoDriver. driver() sets in-memory streams and the active flag, and _leggiEsami then
 * reads the block, writes its request to a byte array the test inspects, stores the readings in
 * the Fcr and counts them in letti. The second test gives a block with no reading lines.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class GlucoMenLXMioPlusDriverTest
{
	static GlucoMenLXMioPlusDriver driver(byte[] meter) throws Exception
	{
		// A GlucoMenAreoDriver is assigned to the GlucoMenLXMioPlusDriver type, so the parser
		// tested here is the one the Areo driver runs.
		GlucoMenLXMioPlusDriver dr = new GlucoMenAreoDriver();
		dr.inputStream = new ByteArrayInputStream(meter);
		dr.outputStream = new ByteArrayOutputStream();
		// active is set by hand because no port is opened.
		dr.active = true;
		return dr;
	}

	@Test
	public void readingLinesBecomeReadingsWithMarkingUnitAndDate() throws Throwable
	{
		// Each Glu line carries value, unit, flag, a yymmdd date and an hhmm time. For example,
		// 241203 and 0815 become 2024-12-03 08:15.
		String block = "[\r\nGlu,105,mg/dL,02,241203,0815\r\nGlu,5.4,mmol/L,08,241204,2130\r\n"
				+ "Glu,99,mg/dL,01,241205,0700\r\nD7\r\n]\r\n";
		GlucoMenLXMioPlusDriver dr = driver(block.getBytes("ISO-8859-1"));
		Fcr fcr = new Fcr();
		dr._leggiEsami(fcr);

		// The first byte the driver writes must be 0x80.
		assertEquals(0x80, ((ByteArrayOutputStream) dr.outputStream).toByteArray()[0] & 0xFF);
		assertEquals(3, fcr.vEsami.size());
		assertEquals(3, dr.letti);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Fcr.Esame e = (Fcr.Esame) fcr.vEsami.get(0);
		assertEquals("105", e.risultato);
		assertEquals("mg/dL", e.um);
		assertEquals("2024-12-03 08:15", f.format(e.dt_esame));
		assertTrue(e.pre_pasto);
		assertFalse(e.post_pasto || e.check || e.attivita);
		// The pre-meal reading, flag 02, gets tipo 1.
		assertEquals(1, e.tipo);
		e = (Fcr.Esame) fcr.vEsami.get(1);
		assertEquals("5.4", e.risultato);
		assertEquals("mmol/L", e.um);
		assertEquals("2024-12-04 21:30", f.format(e.dt_esame));
		assertTrue(e.attivita);
		assertFalse(e.pre_pasto || e.post_pasto || e.check);
		e = (Fcr.Esame) fcr.vEsami.get(2);
		assertTrue(e.check);
		assertFalse(e.pre_pasto || e.post_pasto || e.attivita);
	}

	@Test
	public void noReadingsBlockGivesNone() throws Throwable
	{
		byte[] block = {'[', '\r', '\n', (byte) 0x90, 0x3D, '\r', '\n', ']', '\r', '\n'};
		GlucoMenLXMioPlusDriver dr = driver(block);
		Fcr fcr = new Fcr();
		dr._leggiEsami(fcr);
		// With no readings, vEsami stays null rather than empty, so callers must check for null,
		// as Meters.received does.
		assertNull(fcr.vEsami);
		assertEquals(0, dr.letti);
	}
}
