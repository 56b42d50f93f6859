/*
 * Stand-in for Google Play services' advertising id (a device service that can't be had here),
 * reached by reflection from UnityBridge.getIdThread. The id is a random UUID made once for the
 * device and kept in SharedPreferences; ad tracking is not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		// Ad tracking is never limited here; Google's client reads the user's setting from Play
		// services.
		return new Info(id, false);
	}

	public static class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}
}
