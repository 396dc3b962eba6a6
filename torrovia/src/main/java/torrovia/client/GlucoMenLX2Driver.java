/*
 * Driver for model code "lx2", with all behaviour inherited from GlucoMenLXMioPlusDriver.
 */
package torrovia.client;

public class GlucoMenLX2Driver extends GlucoMenLXMioPlusDriver{

	public GlucoMenLX2Driver(){
		super("lx2");
	}
}
