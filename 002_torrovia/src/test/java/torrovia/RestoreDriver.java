package torrovia;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Test helper run in the JVM of Restore: does what a user does, types the backup in the window and
 * presses the restore button, and prints each message shown, pressing its OK.
 */
public class RestoreDriver
{
	static Component find(Container c, Class<?> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return child;
			if (child instanceof Container)
			{
				Component found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		final PrintStream console = System.out;
		Thread answer = new Thread()
		{
			public void run()
			{
				while (true)
				{
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isVisible())
						{
							JOptionPane pane = (JOptionPane) find(w, JOptionPane.class, null);
							console.println("message: " + pane.getMessage());
							w.setVisible(false);
						}
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		answer.setDaemon(true);
		answer.start();
		Restore.main(new String[] {args[0]});
		for (Frame f : Frame.getFrames())
			if (f instanceof Restore)
			{
				((JTextField) find(f, JTextField.class, null)).setText(args[1]);
				final AbstractButton restore = (AbstractButton) find(f, AbstractButton.class, "Restore");
				EventQueue.invokeLater(restore::doClick);
			}
		Thread.sleep(60000);
	}
}
