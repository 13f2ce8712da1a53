/*
 * Stand-in for the Maps GoogleMap: no rendering, it keeps its type, its markers and its camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private int mapType;
	private CameraPosition cameraPosition;
	private List<Marker> markers = new ArrayList<Marker>();

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * Takes effect at once, without the library's animation.
	 */
	public void animateCamera(CameraUpdate update) {
		this.cameraPosition = update.position;
	}

	/**
	 * Null before any animateCamera, unlike the library.
	 */
	public CameraPosition getCameraPosition() {
		return this.cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this.markers, options);
		this.markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return this.markers;
	}
}
