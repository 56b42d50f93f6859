/*
 * Turns the ad server's response headers into typed values for the ad view and its controller.
 * Integer headers go through getInt, so a missing or unparsable value yields the given default
 * rather than an exception. The orientation header maps to ActivityInfo constants, with the load's
 * own request as the fallback.
 */
package com.cyleren.android.ads.common;

import android.content.pm.ActivityInfo;
import android.util.Log;

import com.cyleren.android.ads.util.Constants;

import java.util.Map;

/**
 * Reads the ad server's response headers, in the case-insensitive map that ConnectionManager gives.
 */
public class HeaderWrapper {
	private final Map<String, String> mHeaders;

	public HeaderWrapper(Map<String, String> headers) {
		// Lookups rely on the map's own case handling; a plain map would need the exact header
		// names.
		mHeaders = headers;
	}

	public Map<String, String> getAllHeaders() {
		return mHeaders;
	}

	/** The ad's width in dp. */
	public int getHeaderAdWidth() {
		return getInt(Constants.HEADER_AD_WIDTH, 0);
	}

	/** The ad's height in dp. */
	public int getHeaderAdHeight() {
		return getInt(Constants.HEADER_AD_HEIGHT, 0);
	}

	/** CylerenAdView.UX_BANNER or UX_INTERSTITIAL, -1 when the server names none. */
	public int getAdType() {
		return getInt(Constants.HEADER_AD_TYPE, -1);
	}

	/** Seconds before a billboard's close button shows; a negative delay hides it. */
	public int getCloseButtonDelay() {
		return getInt(Constants.HEADER_CLOSE_BUTTON_DELAY, 0);
	}

	/**
	 * The orientation the ad is shown in: ActivityInfo's landscape (0) or portrait (1) as the header
	 * names it, else the one the load asked for (0, 1, or -1 for none).
	 */
	public int getHeaderOrientation(int requestedOrientation) {
		String orientation = mHeaders.get(Constants.HEADER_AD_ORIENTATION);
		// Matched ignoring case, so "Portrait" also counts; any other value, or no header, falls
		// back to the requested orientation.
		if ("landscape".equalsIgnoreCase(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if ("portrait".equalsIgnoreCase(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return requestedOrientation;
	}

	/**
	 * Trims before parsing, so " 320 " gives 320, while "320px" is logged and gives the default.
	 */
	private int getInt(String name, int defaultValue) {
		String value = mHeaders.get(name);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			Log.d("cyleren", "bad header " + name + ": " + value);
			return defaultValue;
		}
	}
}
