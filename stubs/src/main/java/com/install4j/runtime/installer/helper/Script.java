package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * Stand-in for the install4j runtime (no registry serves it): a script the installer evaluates
 * with its context and the current action or screen.
 */
public abstract class Script implements Serializable
{
	protected abstract Object evaluate(Object[] stack) throws Exception;
}
