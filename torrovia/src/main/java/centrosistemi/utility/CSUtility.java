/*
 * Copies a file over any existing destination. Also closes a result set and then its statement
 * quietly, so a failed close of one still lets the other close.
 */
package centrosistemi.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * File and JDBC helpers.
 */
public class CSUtility
{
	public static void copy(File source, File destination) throws IOException
	{
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Closes what is not null; errors are ignored.
	 */
	public static void close(ResultSet rs, Statement st)
	{
		try
		{
			if (rs != null) rs.close();
		}
		catch (Exception e) {}
		try
		{
			if (st != null) st.close();
		}
		catch (Exception e) {}
	}
}
