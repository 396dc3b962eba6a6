package com.install4j.api.actions;

/**
 * Stand-in for the install4j API: an action of the installer.
 */
public interface InstallAction
{
}
