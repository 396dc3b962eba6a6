package torrovia;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Test helper run in the JVM of a program: prints each message the program shows, pressing its OK;
 * for Restore it also does what a user does, types the backup in the window and presses the
 * restore button.
 */
public class UserDriver
{
	public static Component find(Container c, Class<?> type, String text)
	{
		for (Component child : c.getComponents())
		{
			// The cast to AbstractButton happens only when text is given, so other types must be
			// searched with null.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return child;
			if (child instanceof Container)
			{
				Component found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Prints each message shown on the given stream and closes it, as a user pressing OK. */
	public static void answerDialogs(final PrintStream console)
	{
		Thread answer = new Thread()
		{
			public void run()
			{
				// An identity set, so each dialog is printed once however many polls it stays
				// visible for.
				Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
				while (true)
				{
					for (final Window w : Window.getWindows())
						if (w instanceof JDialog && w.isVisible() && answered.add(w))
						{
							// Assumes every shown dialog holds a JOptionPane.
							JOptionPane pane = (JOptionPane) find(w, JOptionPane.class, null);
							console.println("message: " + pane.getMessage());
							// on the event thread, so that the dialog's modal loop has begun
							EventQueue.invokeLater(() -> w.setVisible(false));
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
		// Daemon, so this polling thread never keeps the JVM alive on its own.
		answer.setDaemon(true);
		answer.start();
	}

	/** {@code UserDriver <install folder> <backup>}, or {@code UserDriver -main <class> <args...>}. */
	public static void main(String[] args) throws Exception
	{
		answerDialogs(System.out);
		if (args[0].equals("-main"))
		{
			// Runs another program's main with its dialogs answered the same way.
			Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) java.util.Arrays.copyOfRange(args, 2, args.length));
			return;
		}
		Restore.main(new String[] {args[0]});
		// Relies on Restore.main having created its frame by the time it returns.
		for (Frame f : Frame.getFrames())
			if (f instanceof Restore)
			{
				((JTextField) find(f, JTextField.class, null)).setText(args[1]);
				final AbstractButton restore = (AbstractButton) find(f, AbstractButton.class, "Restore");
				// Clicked on the event thread. Dialogs the restore opens are closed by the
				// answering thread.
				EventQueue.invokeLater(restore::doClick);
			}
		Thread.sleep(60000);
	}
}
