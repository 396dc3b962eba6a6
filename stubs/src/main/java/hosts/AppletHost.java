package hosts;

import java.applet.Applet;

/**
 * Stand-in for an applet viewer (none exists for Java 17): {@code AppletHost <applet class>}
 * creates the applet and calls init() and start(), and stop() and destroy() when the host ends.
 */
public class AppletHost
{
	public static Applet run(String appletClass) throws Exception
	{
		final Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
		applet.init();
		applet.start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				applet.stop();
				applet.destroy();
			}
		});
		return applet;
	}

	public static void main(String[] args) throws Exception
	{
		run(args[0]);
	}
}
