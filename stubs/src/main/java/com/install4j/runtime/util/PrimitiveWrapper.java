package com.install4j.runtime.util;

/**
 * Stand-in for the install4j runtime: wraps a script's result as an object.
 */
public class PrimitiveWrapper
{
	public static Object wrap(boolean value)
	{
		return Boolean.valueOf(value);
	}

	public static Object wrap(Object value)
	{
		return value;
	}
}
