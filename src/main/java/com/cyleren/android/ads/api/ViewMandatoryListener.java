/*
 * Lets the ad view report failed server requests separately from the ad listener.
 */
package com.cyleren.android.ads.api;

public interface ViewMandatoryListener {
	/**
	 * The ad server could not be reached.
	 */
	void onConnectionFailure();
}
