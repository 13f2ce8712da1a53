/*
 * Stand-in for Google Play services' ConnectionResult, which needs the Play services app on a device:
 * only the state the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
