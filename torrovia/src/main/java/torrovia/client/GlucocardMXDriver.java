/*
 * Parses the lines of a GT-1960 meter, using the receive logic inherited from GlucoMenGMDriver. A
 * header line checks the model and the serial. A data line decodes the reading, the date and two
 * flag bytes, plus an elapsed-time byte that is used for post-meal readings.
 */
package torrovia.client;

/**
 * GlucocardMXDriver model GT-1960.
 */
public class GlucocardMXDriver extends GlucoMenGMDriver
{
	int tipo;

	public GlucocardMXDriver()
	{
		super("GT-1960");
	}
	protected boolean _elabora(Fcr fcr, String line)
	{
		System.out.println("linea->" + line);
		String[] campi = line.split("\\|");
		if( campi[0].equals("H") )
		{
			String[] subcampi = campi[4].split("\\^");
			
			fcr.serial = subcampi[2].substring(subcampi[2].indexOf("-")+1);
			// Some headers put "SN " before the serial: "SN 4711" becomes "4711".
			if(fcr.serial.startsWith("SN "))
				fcr.serial=fcr.serial.substring(3);
			if(!subcampi[0].equals(modello))
			{
				msgString= "#ERROR_WRONG_STRUMENT#";
				return true;
			}
			if(serial.equals("guest")) fcr.serial="guest";
			if(!fcr.serial.equals(serial)&&!serial.equals("GETSN"))
			{
				msgString="#ERROR_WRONG_SERIAL#_" + fcr.serial; 
				return true;
			}
		}
		else if (campi[0].equals("D"))
		{
			String meas_l   = campi[1].substring( 0, 2);
			String meas_u   = campi[1].substring( 2, 4);
			String minute   = campi[1].substring( 4, 6);  // 00-59
			String hour     = campi[1].substring( 6, 8);  // 00-23
			String day      = campi[1].substring( 8,10);  // 01-31
			String month    = campi[1].substring(10,12);  // 01-12
			String year     = campi[1].substring(12,14);  // 00-99
			String flag1   	= campi[1].substring(14,16);
			// Field 1 must be at least 20 characters long, or substring throws
			// StringIndexOutOfBoundsException.
			String flag2   	= campi[1].substring(16,18); // for GlucocardMX
			String elapsed  = campi[1].substring(18,20); // for GlucocardMX 

			String data = "20" + year + month + day + hour + minute;
			
			tipo = _checkFlag(flag1);
			Fcr.Esame e = new Fcr.Esame();
			// _checkAllFlags fills e from the second flag byte, including post_pasto.
			_checkAllFlags(flag2, e);
			e.risultato = "" + Integer.parseInt(meas_u + meas_l, 16);
			e.dt_esame = _parseDate(data);
			e.um = "mg/dL";
			e.tipo = tipo;
			// The elapsed time is hex and is read only for post-meal readings: "1E" gives 30.
			if(e.post_pasto)
				e.afterMealElapsedTime = Short.parseShort(elapsed,16);

			if ( campi.length > 5)
			{
				e.dt_esame = _parseDate(data);
			}
			if ((tipo == Fcr.CAMPIONE) && !meas_u.equals("FF") && !_checkDeleted(flag1) )
			{
				letti++;
				msgString = "READ_" + letti + "_" + porta;
				fcr.addEsame(e);
			}
		}
		return false;
	}
	
	
}
