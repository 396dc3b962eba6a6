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
	 * The last n characters, padded on the left with "0" up to n characters when it is shorter.
	 */
	public static String right(String s, int n)
	{
		// For example, right("7", 3) is "007" and right("12345", 3) is "345". A negative n throws.
		return s.length() <= n ? "0".repeat(n - s.length()) + s : s.substring(s.length() - n);
	}
}
