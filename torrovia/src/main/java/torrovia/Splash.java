package torrovia;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Splash window: the image centred on the screen, shown until dispose().
 */
public class Splash extends JWindow
{
	public Splash(String imagePath)
	{
		getContentPane().add(new JLabel(new ImageIcon(imagePath)));
		pack();
		// Null centres the window on the screen; pack runs first so its size is known.
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
