package centrosistemi.lang;

/**
 * String helpers.
 */
public class CSString
{
	/**
	 * The text of the value trimmed, "" for null.
	 */
	public static String trim(Object value)
	{
		return value == null ? "" : value.toString().trim();
	}

	/**
	 * The last n characters, the whole string when it is shorter.
	 */
	public static String right(String s, int n)
	{
		return s.length() <= n ? s : s.substring(s.length() - n);
	}
}
