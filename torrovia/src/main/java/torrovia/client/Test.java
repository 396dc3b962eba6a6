/*
 * Applet that opens a test JFrame from a new thread only on the first init in a JVM. The system
 * property "serpe" is used as the flag. start, stop and destroy only print.
 */
package torrovia.client;

import java.applet.Applet;

import javax.swing.JFrame;

public class Test extends Applet
{
	static Thread t; 
	public void init()
	{
		System.out.println("this -> " + System.getProperty("serpe"));
		System.out.println("init ->" + t);
		// The property outlives this applet instance, so later inits in the same JVM open no
		// frame.
		if(System.getProperty("serpe")==null)
		{
			t = new Thread()
			{
				public void run()
				{
					JFrame fr = new JFrame("eee");
					fr.setBounds(100,100,300,200);
					fr.validate(); 
					fr.show();
				}
			};
			t.start();
			System.setProperty("serpe","rpe");
		}
	}
	public void start()
	{
		System.out.println("start");
	}
	public void stop()
	{
		System.out.println("stop");
	}
	public void destroy()
	{
		System.out.println("destroy");
	}
}
