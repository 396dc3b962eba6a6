package com.install4j.api;

/**
 * Stand-in for the install4j API: platform checks.
 */
public class Util
{
	public static boolean isMacOS()
	{
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}
}
