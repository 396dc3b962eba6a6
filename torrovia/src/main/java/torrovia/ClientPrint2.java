/*
 * Fetches a serialized queue of print jobs from serverPrint.jsp and, for each job, either previews
 * it or sends it to a local printer. Printer choices are remembered per report id in
 * client_print.properties in the user's home directory. The file is loaded at the start and
 * consulted for each job. A modal dialog fills the gap when no installed printer matches, and the
 * file is written back after the queue is done. Progress goes through MainApplet's static
 * counters: 10 after connecting, 40 after reading the queue, then the remaining 60 split across
 * the jobs.
 */
package torrovia;

import centrosistemi.client.MyJRPrinterAWT;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.view.JasperViewer;

public class ClientPrint2
{

	/**
	 * Defaults to no PDF ("N") and to preview mode.
	 */
	public static void print(URL codeBase)
	{
		print(codeBase, "N");
	}
	
	public static void print(URL codeBase, String stampa_pdf)
	{
		print(codeBase, stampa_pdf, true);
	}

	
	public static void print(URL codeBase, String stampa_pdf, boolean anteprima)
	{
		// A maximum of 100 lets the setProgress values below read as percentages.
		MainApplet.setMaxProgress(100);
		
		//--- info sistema operativo
		String os_name = System.getProperty("os.name").toLowerCase();
		
		MainApplet.log("initializing... "); 
		
		String ipAddress = null;
    String hostName = null;
    try
    {
    	ipAddress = InetAddress.getLocalHost().getHostAddress();
    	hostName = InetAddress.getLocalHost().getHostName();
    }
    catch(Exception e)
    { 
    	MainApplet.log(e);
    }
    MainApplet.log("ip... " + ipAddress);
		MainApplet.log("host... " + hostName);
		
		MainApplet.log("starting... "); 
		
		
		//--- leggo le info ricordate sugli elementi di stampa dal file .properties
	  File f_properties = new File(System.getProperty("user.home"), "client_print.properties");
		// Maps a report id (idTesto) to a printer name; this map is what gets stored back at the
		// end.
		Properties prop = new Properties();
		FileInputStream fis = null;
		try
		{
			fis=new FileInputStream(f_properties);
			prop.load(fis);
		}
		catch(Exception e)
		{
			//... ignoriamo l'errore e partiamo con le proprietà vuote
		}
		finally
		{
			try
			{
				if (fis!=null)
					fis.close();
			}
			catch(Exception e)
			{
			}
		}
		
		ObjectInputStream ois = null;
		HttpURLConnection conn = null;
		try
		{
			//---ottengo la lista dei printer disponibili localmente
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

			//---riceve dal server la lista degli oggetti da stampare
			conn = MainApplet.getUrlConnection(codeBase, "serverPrint.jsp");
			MainApplet.setProgress(10);
			ois = new ObjectInputStream(conn.getInputStream());
			// The response body must be a Java-serialized LinkedList of PrintJob objects.
			LinkedList printQueue = (LinkedList)ois.readObject();
			ois.close();
			MainApplet.setProgress(40);
			
			
			if (printQueue==null)
			{
				MainApplet.log("Errore nella stampa!");
				return;
			}
			
			//--- preparo le variabili per il progress della progressbar
			float progress = 40; 
			// Each job adds an equal share of the last 60 points; with 3 jobs the step is 20, so
			// progress reads 60, 80, then 100.
			float step = 60f/printQueue.size();
			
			//--- loop dei processi di stampa
			PrintJob pj = null;
			while (printQueue.size()>0)
			{

				//--- estraggo un singolo oggetto dalla coda
				pj = (PrintJob)printQueue.removeFirst();
				progress+=step;

				//--- check anteprima
				if (anteprima)
				{
					// "S" exports the report to a temporary PDF and hands it to the OS. Any other
					// value opens JasperViewer, where false keeps the JVM running when the viewer
					// closes.
					if (stampa_pdf.equals("S"))
					{
						File f = File.createTempFile("Print", ".pdf");
						JasperExportManager.exportReportToPdfFile(pj.getJasperPrint(), f.getAbsolutePath());
						
						// On macOS the file opens through Desktop; on any other OS the Windows
						// rundll32 URL handler is called.
						if (os_name.indexOf("mac") != -1)
					  {
							Desktop.getDesktop().open(f);
					  }
					  else
					  {
					  	Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", f.getAbsolutePath()});
					  }
					}
					else
						JasperViewer.viewReport(pj.getJasperPrint(), false);
				}
				else
				{
					// Returns null when no printer was remembered for this id or when the
					// remembered name is no longer installed.
					PrintService ps = _getPrintService(printServices, prop.getProperty(pj.getIdTesto()));
					if (ps==null)
					{
						//--- il printer corrispondente a questo oggeto non è ancora stato configurato nelle properties
						
						//--- rimuovo il printer dalla proprietà properties
						//--- così sarò sicuro di non riscriverlo in fase di store
						prop.remove(pj.getIdTesto());
						
						//--- visualizzo la finestrella di selezione del printer
						MyDialog m = new MyDialog(printServices, pj.getDescTesto());
						m.setVisible(true);
						// The modal setVisible returns only after the dialog is disposed. The
						// selection is null if the window was closed without Ok, and then this job
						// is not printed.
						ps = m.selectedPrintService;
						if (m.remember && ps!=null)
							prop.setProperty(pj.getIdTesto(), ps.getName());
					}
					if (ps!=null)
					{
						// Prints every page, from 0 to the last index (size-1), using the job's
						// copy count.
						MyJRPrinterAWT.printPages(pj.getJasperPrint(), 0, pj.getJasperPrint().getPages().size()-1, ps, pj.getCopies());
					}
				}	
				
				MainApplet.setProgress(Math.round(progress));
			}
	
			
			//---scrivo comunque le proprietà che sono state trovate o inserite
			FileOutputStream fos = null;
			// Reached only if the whole queue was processed without an exception; the file is
			// rewritten even if no choice changed.
			try
			{
				fos=new FileOutputStream(f_properties);
				prop.store(fos, "Selected Printers");
			}
			catch(Throwable t)
			{
				MainApplet.log(t);
			}
			finally
			{
				try
				{
					if (fos!=null)
						fos.close();
				}
				catch(Exception ex)
				{
				}
			}
				
		}
		catch(Throwable t)
		{
			MainApplet.log(t);
		}
		finally
		{
			try
			{
				if (ois!=null)
					ois.close();
			}
			catch(IOException ex)
			{
				MainApplet.log(ex);
			}
			if (conn!=null)
				conn.disconnect();
		}
	}


	/**
	 * Matches names ignoring case; returns null for a null name or when no installed service has
	 * that name.
	 */
	private static PrintService _getPrintService(PrintService[] printServices, String printerName)
	{
		if (printerName==null)
			return null;
		for (int i=0; i<printServices.length; i++)
		{
			if (printServices[i].getName().equalsIgnoreCase(printerName))
			{
				return printServices[i];
			}
		}
		return null;
 	}
	

	/**
	 * Modal AWT dialog listing installed printers. The caller reads selectedPrintService and
	 * remember after setVisible returns.
	 */
	static class MyDialog extends java.awt.Dialog
	{
		PrintService[] printServices;
		PrintService selectedPrintService;
		Choice c = new Choice();
		Checkbox cb = new Checkbox("Remember my decision");
		boolean remember = false;
		
		
	  public MyDialog(PrintService[] printServices, String desc_testo)
	  {
	    super(JOptionPane.getRootFrame(), "Select Printer for: " + desc_testo, true);
	    this.printServices = printServices;
	    jbInit();
	  }
	
	  private void jbInit()
	  {		
	    addWindowListener(new java.awt.event.WindowAdapter()
	                      {
	                        public void windowClosing(java.awt.event.WindowEvent e)
	                        {
	                        	chiudi();
	                        }
	                      });
	   
	    // With no layout manager, every component is placed by the setBounds calls below.
	    setLayout(null);
	   
	   

	    for (int i=0; i<printServices.length; i++)
	    	c.addItem((printServices[i]).getName());
	    c.setBounds(5,60,280,30);
	    
	   
	    java.awt.Label lb_printer = new java.awt.Label("Installed Printers");
	    lb_printer.setBounds(5,20,280,40);
	  
	    
	    // Disegno il checkbox per memorizzare la scelta del printer
	    cb.setBounds(5,90,180,30);
		 
	    
	    // Disegno pulsante di conferma
	    java.awt.Button b = new java.awt.Button("Ok");
	    b.setBounds(240,90,50,30);
	    b.addActionListener
	    	(
	    		new java.awt.event.ActionListener() 
	    		{
						public void actionPerformed(java.awt.event.ActionEvent e) {ok_action();}
	    		}
	    	);
	    add(lb_printer);
	    add(cb);
	    
	    setAlwaysOnTop(true);
	    add(b);
	    add(c);
	    setBounds(50,50,350,130);
	    toFront();
	 }
	  
	  
	  void ok_action()
	  {
	    // The Choice items were added in printServices order, so the selected index picks the
	    // matching service.
	    selectedPrintService = printServices[c.getSelectedIndex()];
	    remember = cb.getState();
	  	chiudi();
	  }
	  
	  
	  void chiudi()
	  {
	  	dispose();
	  }
	  
	}	
	
}
