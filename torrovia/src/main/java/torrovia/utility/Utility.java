package torrovia.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Database utilities of the client.
 */
public class Utility
{
	/**
	 * Deletes each of the patient's readings that repeats, in dt_esame and risultato, one with a
	 * lower id_esame, so one of each stays (the "already recorded" rule of Fcr).
	 */
	public static void compattaPaziente(Connection con, int id_paziente) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("delete from t_esame where id_paziente=? and exists"
				+ " (select 1 from t_esame e where e.id_paziente=t_esame.id_paziente and e.dt_esame=t_esame.dt_esame"
				+ " and e.risultato=t_esame.risultato and e.id_esame<t_esame.id_esame)");
		try
		{
			ps.setInt(1, id_paziente);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
