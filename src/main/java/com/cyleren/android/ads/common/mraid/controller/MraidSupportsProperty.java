/*
 * Starts with an empty JSON object and fills it through the with* calls, each of which adds one
 * feature flag and returns this so calls can chain. For example, new
 * MraidSupportsProperty().withTel(true).withSms(false) renders a supports entry with tel true and
 * sms false.
 */
package com.cyleren.android.ads.common.mraid.controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MRAID features that the device serves, built up with the with* calls.
 */
public class MraidSupportsProperty extends MraidProperty {

	public MraidSupportsProperty() {
		super("supports", new JSONObject());
	}

	public MraidSupportsProperty withTel(boolean tel) {
		return with("tel", tel);
	}

	public MraidSupportsProperty withSms(boolean sms) {
		return with("sms", sms);
	}

	public MraidSupportsProperty withCalendar(boolean calendar) {
		return with("calendar", calendar);
	}

	public MraidSupportsProperty withStorePicture(boolean storePicture) {
		return with("storePicture", storePicture);
	}

	public MraidSupportsProperty withInlineVideo(boolean inlineVideo) {
		return with("inlineVideo", inlineVideo);
	}

	/**
	 * Puts the flag into the object held as the value, so toString shows every flag added so far;
	 * adding the same feature again overwrites it.
	 */
	private MraidSupportsProperty with(String feature, boolean supported) {
		try {
			((JSONObject) mValue).put(feature, supported);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}
}
