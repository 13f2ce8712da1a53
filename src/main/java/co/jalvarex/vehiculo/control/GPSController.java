/*
 * Receives Android location updates from the GPS and network providers, keeps the latest
 * coordinates, and forwards each accepted fix to registered GPSListeners. A GPS fix is always
 * forwarded. A network fix is held back for 90 seconds after a GPS fix, but only once a first
 * network fix has already been forwarded. The single lazily created instance starts listening on
 * construction, and stopListener and startListener pause and resume the updates.
 */
package co.jalvarex.vehiculo.control;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.listener.GPSListener;

import java.util.ArrayList;
import java.util.List;

public class GPSController implements LocationListener {

	private static GPSController instance;
	private Double latitud;
	private Double longitud;
	/**
	 * Becomes true on the first GPS fix and is never reset.
	 */
	private boolean gpsSynchronized;
	private LocationManager locManager;
	/**
	 * Set only by startListener or setLastLocation; incoming updates do not change it.
	 */
	private Location lastLocation;
	private List<GPSListener> listeners;
	private long lastGPSLocationTime = 0;
	private long DELAY_MILLIS = 90000;
	private boolean firstNetworkProvider;
	private boolean listenerStarted;

	/**
	 * startListener runs while listenerStarted is still false, so updates are registered here. The
	 * listener list is created afterward, which is why onLocationChanged checks it for null.
	 */
	private GPSController() {
		locManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
		startListener();
		listeners = new ArrayList<GPSListener>();
		listenerStarted = true;
	}


	public void addListener(GPSListener listener){
		// Duplicates are found with equals, so adding the same listener twice notifies it only
		// once.
		if(!this.listeners.contains(listener)){
			this.listeners.add(listener);	
		}
		
	}

	public void removeListener(GPSListener listener){
		this.listeners.remove(listener);
	}

	public static GPSController getInstance() {
		if (instance == null) {
			instance = new GPSController();
		}
		return instance;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location != null) {
			// Coordinates are updated even for network fixes that are not forwarded, so the
			// getters always return the newest position.
			latitud = location.getLatitude();
			longitud = location.getLongitude();
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				// Example: a GPS fix at t=0 followed by a network fix at t=60 s is dropped, while
				// one at t=120 s is forwarded. The very first network fix is always forwarded,
				// because firstNetworkProvider starts false.
				if (firstNetworkProvider == true && lastGPSLocationTime != 0 && (System.currentTimeMillis() - lastGPSLocationTime) <= DELAY_MILLIS) {
					// a recent GPS fix takes precedence over network locations
				} else {
					if (listeners != null && !listeners.isEmpty()) {
						for (GPSListener gpsListener : listeners) {
							gpsListener.locationChanged(latitud, longitud);
						}
					}
					firstNetworkProvider = true;
				}
			} else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				lastGPSLocationTime = System.currentTimeMillis();
				gpsSynchronized = true;
				if (listeners != null && !listeners.isEmpty()) {
					for (GPSListener gpsListener : listeners) {
						gpsListener.locationChanged(latitud, longitud);
					}
				}
			}
		}
	}


	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public Double getLatitud() {
		return latitud;
	}

	public Double getLongitud() {
		return longitud;
	}

	public boolean isGpsSynchronized() {
		return gpsSynchronized;
	}


	public LocationManager getLocManager() {
		return locManager;
	}


	public void setLocManager(LocationManager locManager) {
		this.locManager = locManager;
	}


	public Location getLastLocation() {
		return lastLocation;
	}


	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public void stopListener(){
		// Clears the flag so that a later startListener call registers again.
		locManager.removeUpdates(this);
		listenerStarted = false;
	}

	public void startListener(){
		// The guard prevents registering twice while updates are already active.
		if(!listenerStarted){
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Asks for updates at least every 2000 ms, with no minimum distance.
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
			lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, this);
			// The last known GPS fix takes priority, and the network one is used only when GPS had
			// none or is disabled.
			lastLocation = lastLocation == null?locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER): lastLocation;
		}
		listenerStarted = true;
		}
	}
    /**
     * Reports whether either provider is enabled, which is independent of whether updates are
     * currently registered.
     */
    public boolean someProviderEnabled(){
    	return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

}
