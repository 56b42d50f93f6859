/*
 * Base of the MRAID property entries: each subclass passes a name and a value, and toString
 * renders them for the page.
 */
package com.cyleren.android.ads.common.mraid.controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One MRAID property that the controller hands to the page: toString() gives its
 * <code>"name": value</code> entry, which fireChangeEventForProperty wraps in braces.
 */
public abstract class MraidProperty {
	private final String mName;
	protected final Object mValue;

	protected MraidProperty(String name, Object value) {
		mName = name;
		mValue = value;
	}

	@Override
	public String toString() {
		// Strings are quoted and escaped, while a JSONObject or boolean prints as its own JSON;
		// for example, viewable true gives "viewable": true.
		return JSONObject.quote(mName) + ": " + (mValue instanceof String ? JSONObject.quote((String) mValue) : mValue);
	}

	/**
	 * Shared by the screenSize and size entries.
	 */
	protected static JSONObject size(float width, float height) {
		try {
			return new JSONObject().put("width", width).put("height", height);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
