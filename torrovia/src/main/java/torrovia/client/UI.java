/*
 * Contract the main window fulfils: take each driver and close the client.
 */
package torrovia.client;

public interface UI
{
	public void addDriver(Driver dr);
	public void close();
}
