/*
 * Contract for starting the client: take configuration parameters, answer lookups by name, and
 * build the main window.
 */
package torrovia.client;

import java.util.Hashtable;

public interface Starter
{
	public void init(Hashtable parameters);
	public String getParameter(String param);
	public Main createUI();
}
