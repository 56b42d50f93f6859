/*
 * Stand-in for Flurry's analytics agent (an outside analytics service, whose served artifacts lack
 * these calls). It keeps the session that is open and logs its start and end under "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static String sApiKey;

	/**
	 * Only logs; Flurry's agent also starts reporting session analytics.
	 */
	public static void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.i("FlurryAgent", "session started for " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended for " + sApiKey);
		sApiKey = null;
	}
}
