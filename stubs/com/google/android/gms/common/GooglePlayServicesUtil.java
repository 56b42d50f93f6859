/*
 * Stand-in for Google Play services' availability check, reached by reflection from
 * UnityBridge.getIdThread: the stand-in services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; Google's check can report services missing.
		return ConnectionResult.SUCCESS;
	}
}
