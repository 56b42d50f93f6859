/*
 * A do-nothing receiver for every ad view event, which CylerenAdView uses until setAdListener
 * replaces it; subclasses override only the callbacks they want.
 */
package com.cyleren.android.ads.common;

import com.cyleren.android.ads.api.CylerenAdView;

/**
 * Receives the ad view's events; override those you need, each does nothing here.
 */
public class CylerenAdListener {

	public void adViewDidLoadAd(CylerenAdView adView) {
	}

	public void adViewDidCacheAd(CylerenAdView adView) {
	}

	/**
	 * @param adState why the load failed
	 */
	public CylerenAdView didFailedToLoadAd(String adState) {
		return null;
	}

	public CylerenAdView didFailedToCacheAd(String adState) {
		return null;
	}

	public void didInteractWithAd(CylerenAdView adView) {
	}

	public void willPresentOverlay(CylerenAdView adView) {
	}

	public void willDismissOverlay(CylerenAdView adView) {
	}

	public void willLeaveApp(CylerenAdView adView) {
	}
}
