/*
 * Stand-in for the Google Analytics Tracker: each hit, with the current screen, goes to the log under the
 * tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Nothing is queued or dispatched, unlike the real Tracker.
	 */
	public void send(Map<String, String> hit) {
		Log.i("Analytics", this.trackingId + " screen=" + this.screenName + " " + hit);
	}
}
