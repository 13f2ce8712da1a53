/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which needs the Play services app on a device:
 * the host counts as a device that has it, and the error dialog is a plain one naming the state.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * requestCode is ignored; unlike the library, SUCCESS still gets a dialog.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services no está disponible (estado " + errorCode + ").")
				.setPositiveButton("OK", null)
				.create();
	}
}
