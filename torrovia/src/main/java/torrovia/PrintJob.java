/*
 * A serializable description of one report, received from the server in the queue ClientPrint2
 * reads. It carries an id used as the printer-preference key, a description shown in the dialog
 * title, the filled JasperPrint and a copy count.
 */
package torrovia;

import java.io.Serializable;

import net.sf.jasperreports.engine.JasperPrint;

public class PrintJob implements Serializable
{
	/**
	 * Must equal the value on the serializing side, or readObject rejects the objects.
	 */
	static final long serialVersionUID = 2L; 
	
	private String idTesto;
	private String descTesto;
	private boolean anteprima;
	private JasperPrint jasperPrint;
	private int copies;
	

	public PrintJob(String idTesto, String descTesto, boolean anteprima, JasperPrint jasperPrint, int copies)
	{
		this.idTesto = idTesto;
		this.descTesto = descTesto;
		this.anteprima = anteprima;
		this.jasperPrint = jasperPrint;
		this.copies = copies;
	}

	public boolean getAnteprima()
	{
		return anteprima;
	}

	public int getCopies()
	{
		return copies;
	}

	public String getDescTesto()
	{
		return descTesto;
	}

	public String getIdTesto()
	{
		return idTesto;
	}

	public JasperPrint getJasperPrint()
	{
		return jasperPrint;
	}

	
}
