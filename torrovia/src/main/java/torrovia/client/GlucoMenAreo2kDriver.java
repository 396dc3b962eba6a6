/*
 * Reuses the LXMioPlus driver unchanged, passing only "Areo2k" as model.
 */
package torrovia.client;

public class GlucoMenAreo2kDriver extends GlucoMenLXMioPlusDriver {

	public GlucoMenAreo2kDriver() {
		super("Areo2k");
	}
	
}
