package com.install4j.api.context;

/**
 * Stand-in for the install4j API: the installer's variables.
 */
public interface InstallerContext
{
	Object getVariable(String name);

	void setVariable(String name, Object value);

	boolean getBooleanVariable(String name);
}
