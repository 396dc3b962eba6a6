package centrosistemi.lang;

import java.util.Date;

/**
 * Date helpers.
 */
public class CSDate
{
	/**
	 * The current date and time.
	 */
	public static Date getDate()
	{
		// Each call makes a new Date, so callers may change theirs.
		return new Date();
	}
}
