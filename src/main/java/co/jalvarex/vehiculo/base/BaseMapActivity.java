/*
 * Map-screen base that adds a GoogleMap, a start position and marker helpers to BaseActivity.
 * loadGoogleMaps must run first: it takes the map from the R.id.map fragment and sets
 * defaultLatLng, which newMarker and its two-argument overload rely on. The start position is
 * GPSController's last location when one exists, else the coordinates kept in string resources.
 * providerDialog offers to open the system location settings.
 */
package co.jalvarex.vehiculo.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;

import co.jalvarex.vehiculo.R;
import co.jalvarex.vehiculo.control.GPSController;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class BaseMapActivity extends BaseActivity {

	/**
	 * Static and shared by every map activity; used for both the first camera move and centerMap.
	 */
	protected static float ZOOM = 17;
	protected GoogleMap googleMaps;
	protected LatLng defaultLatLng;
	
	/**
	 * Returns the Play services status code, ConnectionResult.SUCCESS when the services are
	 * usable.
	 */
	protected int googlePlayServicesState() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	}
	
	protected void loadGoogleMaps() {
		// Parsed from string resources, so they must hold decimal numbers or parseDouble throws
		// NumberFormatException.
		double defaultLatitude = Double.parseDouble(App.getContext().getString(R.string.defaultLatitude));
		double defaultLongitude = Double.parseDouble(App.getContext().getString(R.string.defaultLongitude));
		googleMaps = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// A null last location, as before any fix, falls back to the resource coordinates.
		Location defaultLocation = GPSController.getInstance().getLastLocation();
		defaultLatLng  = 
			defaultLocation != null?
				new LatLng(defaultLocation.getLatitude(), defaultLocation.getLongitude()) : 
				new LatLng(defaultLatitude, defaultLongitude);
		googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, ZOOM));
	}
	
	protected void centerMap(LatLng latLng) {
		// Calls made before loadGoogleMaps are ignored instead of failing.
		if(googleMaps != null)
				googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM));
	}
	
	protected Marker newMarker(int markerResource, String markerLabel, LatLng latLng) {
		MarkerOptions defaultMarkerOptions = new MarkerOptions()
		.position(latLng)
		.title(markerLabel).icon(BitmapDescriptorFactory.fromResource(markerResource));
		// Unlike centerMap this does not check googleMaps, so loadGoogleMaps must already have
		// run.
		return googleMaps.addMarker(defaultMarkerOptions);
	}
	
	protected Marker newMarker(int markerResource, String markerLabel) {
		return newMarker(markerResource, markerLabel, defaultLatLng);
	}
	
	protected void providerDialog() {
		// Posted to the UI thread so callers on any thread can show the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.this);
				builder.setMessage("Para el correcto funcionamiento de esta aplicaci\ufffdn debes encender tu GPS y/o activar la localizaci\ufffdn por red, "
						+ "\n\ufffd deseas hacerlo ahora ?")
						.setCancelable(false)
						.setPositiveButton("Encender", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog,
											@SuppressWarnings("unused") final int id) {
										// Opens the system location-source settings; the user
										// returns to this activity after changing them.
										Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(gpsOptionsIntent);
									}
								});
				builder.setNegativeButton("No Encender", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
                        });
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
}
