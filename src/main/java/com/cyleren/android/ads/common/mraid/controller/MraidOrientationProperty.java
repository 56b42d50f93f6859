/*
 * Builds the orientationProperties entry, a JSON object with allowOrientationChange and
 * forceOrientation, which the controller passes to the page.
 */
package com.cyleren.android.ads.common.mraid.controller;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidOrientationProperty extends MraidProperty {

	private MraidOrientationProperty(JSONObject properties) {
		super("orientationProperties", properties);
	}

	/**
	 * @param forceOrientation "portrait", "landscape" or "none"
	 */
	public static MraidOrientationProperty createWithType(boolean allowOrientationChange, String forceOrientation) {
		try {
			return new MraidOrientationProperty(new JSONObject().put("allowOrientationChange", allowOrientationChange).put("forceOrientation", forceOrientation));
		} catch (JSONException e) {
			// put throws here only for a null name, and both names are constants.
			throw new IllegalArgumentException(e);
		}
	}
}
