package centrosistemi.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import centrosistemi.utility.CSUtility;

/**
 * JDBC helpers.
 */
public class DBUtils
{
	/**
	 * That column of the first row, null when there is no row.
	 */
	public static Object getSingleValue(Connection con, String sql, int column) throws SQLException
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery(sql);
			// Only the first row is read, and column counts from 1 as in JDBC.
			return rs.next() ? rs.getObject(column) : null;
		}
		finally
		{
			CSUtility.close(rs, st);
		}
	}

	/**
	 * Runs the statement; commits when autoCommit.
	 */
	public static void execute(Connection con, String sql, boolean autoCommit) throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			st.execute(sql);
			// JDBC's commit throws SQLException on a connection in auto-commit mode.
			if (autoCommit) con.commit();
		}
		finally
		{
			st.close();
		}
	}
}
