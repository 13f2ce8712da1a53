/*
 * Stand-in for the Maps SupportMapFragment: the map is a renderer that needs Google Play services, so the
 * fragment shows a plain view and holds a GoogleMap stand-in that keeps markers and camera.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFE8E8E8);
		return view;
	}

	/**
	 * Never null; the library's gives null until the map is ready.
	 */
	public GoogleMap getMap() {
		return this.map;
	}
}
