/*
 * Main client window holding a ControlPanel. Closing the window asks for confirmation, then hides
 * the frame and disconnects the client, if one exists.
 */
package torrovia.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** 
 * Finestra principale del torroviaClient,
 * creata da Starter.createUI().
 */ 
public class Main extends JFrame implements UI
{
	ControlPanel cp;
	public Main()
	{
		super("TorroVia Client");
		try
		{
			// If the system look and feel fails, the default one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch( Throwable t ){}
		// The window closes only through the listener below, after the user answers YES.
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		addWindowListener
		(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
			    	int i = JOptionPane.showConfirmDialog(Main.this,"Do you really want to close TorroVia client ?","WARNING",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
					if(i!=JOptionPane.YES_OPTION) return;
					close();
				}
			}
		);
		cp = new ControlPanel();
		setContentPane(cp);
		setSize(400,300);
		validate();
		setVisible(true);
	}
	public void addDriver(Driver dr)
	{
		cp.addDriver(dr);
	}
	/**
	 * Errors while hiding or disconnecting are printed and then ignored.
	 */
	public synchronized void close()
	{
		try
		{
			hide();
			Client client = Client.getClient();
			if(client != null) client.disconnect();
		}
		catch( Throwable ex )
		{
			ex.printStackTrace();
		}
	}
}
