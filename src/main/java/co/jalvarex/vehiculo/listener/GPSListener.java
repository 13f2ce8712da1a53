/*
 * Callback that receives each new position as a latitude and longitude pair.
 */
package co.jalvarex.vehiculo.listener;

public interface GPSListener {
	
	public void locationChanged(double latitude, double longitude);

}
