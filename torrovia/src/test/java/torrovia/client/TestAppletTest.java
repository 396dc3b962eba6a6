/*
 * Checks that starting the Test applet through AppletHost opens one frame titled "eee", and that
 * calling init again keeps the same static thread and opens no second frame.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.applet.Applet;
import java.awt.Frame;

import hosts.AppletHost;

import org.junit.Test;

public class TestAppletTest
{
	static int frames()
	{
		int n = 0;
		for (Frame f : Frame.getFrames())
			if ("eee".equals(f.getTitle())) n++;
		return n;
	}

	@Test
	public void initOpensTheFrameOncePerRun() throws Exception
	{
		Applet applet = AppletHost.run("torrovia.client.Test");
		Thread opener = torrovia.client.Test.t;
		// Waits up to 20 seconds for the opener thread before counting frames.
		opener.join(20000);
		assertEquals(1, frames());
		applet.init();
		assertSame(opener, torrovia.client.Test.t);
		assertEquals(1, frames());
	}
}
