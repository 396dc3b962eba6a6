/*
 * Reuses the LXMioPlus driver unchanged, passing only "Areo" as model.
 */
package torrovia.client;

public class GlucoMenAreoDriver extends GlucoMenLXMioPlusDriver {

	public GlucoMenAreoDriver() {
		super("Areo");
	}
	
}
