/*
 * Stand-in for the Maps Marker: a titled icon at a position, on the map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private List<Marker> map;
	private LatLng position;
	private String title;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
	}

	public LatLng getPosition() {
		return this.position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return this.title;
	}

	public void remove() {
		this.map.remove(this);
	}
}
