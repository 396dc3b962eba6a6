package torrovia.client;

/**
 * driver per strumento modello gt1810
 */
public class GlucoMeter1810Driver extends GlucoMeter1820Driver{

	/**crea driver gt1810.*/
	public GlucoMeter1810Driver() {
		// The GT-1810 reuses the GT-1820 protocol and differs only in the model name checked in
		// the header.
		super("GT-1810");
	}
}
