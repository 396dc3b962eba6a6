/*
 * Tests Utility.compattaPaziente against an in-memory H2 database, expecting repeated exam rows of
 * one patient to shrink to a single row.
 */
package torrovia.utility;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class UtilityTest
{
	@Test
	public void compattaPazienteKeepsOneOfEachRepeatedReading() throws Exception
	{
		Class.forName("org.h2.Driver");
		Connection con = DriverManager.getConnection("jdbc:h2:mem:compatta", "sa", "");
		Statement st = con.createStatement();
		st.execute("create table t_paziente(id_paziente int primary key)");
		st.execute("create table t_esame(id_esame int primary key, id_paziente int, dt_esame timestamp, risultato varchar(20))");
		st.execute("insert into t_paziente values(1),(2)");
		// Patient 1 has three identical readings (ids 1 to 3). Id 4 differs in result and id 5 in
		// date. Ids 6 and 7 belong to patient 2.
		st.execute("insert into t_esame values"
				+ "(1, 1, '2024-12-03 08:15:00', '105'),"
				+ "(2, 1, '2024-12-03 08:15:00', '105'),"
				+ "(3, 1, '2024-12-03 08:15:00', '105'),"
				+ "(4, 1, '2024-12-03 08:15:00', '110'),"
				+ "(5, 1, '2024-12-04 08:15:00', '105'),"
				+ "(6, 2, '2024-12-03 08:15:00', '105'),"
				+ "(7, 2, '2024-12-03 08:15:00', '105')");

		Utility.compattaPaziente(con, 1);

		ResultSet rs = st.executeQuery("select id_esame from t_esame order by id_esame");
		StringBuffer ids = new StringBuffer();
		while (rs.next())
			ids.append(rs.getInt(1)).append(' ');
		// Only ids 2 and 3 may vanish, so the lowest id of the repeated group is kept.
		assertEquals("1 4 5 6 7 ", ids.toString());
		con.close();
	}
}
