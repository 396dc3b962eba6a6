/*
 * A Swing panel that shows one tab per driver console and binds Ctrl+Shift+Q to feed a chosen file
 * into the driver of the selected tab. addDriver appends to the tab pane and to the drivers vector
 * in the same order, so the selected tab index also indexes the vector.
 */
package torrovia.client;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ControlPanel extends JPanel {
    
  public JTabbedPane tab = new JTabbedPane();
  Vector drivers = new Vector();

  public ControlPanel()
  {
    setLayout(new BorderLayout());
    
    add(tab, BorderLayout.CENTER);
    
    // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire wherever focus is inside the window, not only
    // on the tab pane.
    final InputMap im = tab.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    final ActionMap am = tab.getActionMap();
    
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "_open");
    
    am.put("_open", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The window ancestor is cast to Frame, so the panel must sit inside a Frame.
        FileDialog fd = new FileDialog((Frame)SwingUtilities.getWindowAncestor(ControlPanel.this), "Choose a file to open", FileDialog.LOAD);
        fd.show();
        // getFile returns null when the dialog is cancelled.
        if(fd.getFile() == null) return;
        
        Driver dr = (Driver)drivers.elementAt(tab.getSelectedIndex());
        File f = new File(fd.getDirectory(), fd.getFile());
        System.out.println(f);
        try
        {
          // readFromFile stops the driver and restarts it with the file queued; only a missing
          // file is reported to the user in a dialog.
          dr.readFromFile(f);
        }catch(FileNotFoundException ex)
        {
          JOptionPane.showMessageDialog(ControlPanel.this, ex.getMessage(), "File not found", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

  }

  /**
   * The tab and the vector entry must be added together to keep their indexes aligned.
   */
  public void addDriver(Driver dr)
  {
    tab.addTab(dr.id_strumento, dr.getConsole());
    drivers.addElement(dr);
  }  
}
