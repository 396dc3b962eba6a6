package com.install4j.api.screens;

/**
 * Stand-in for the install4j API: a screen of the installer.
 */
public interface InstallerScreen
{
}
