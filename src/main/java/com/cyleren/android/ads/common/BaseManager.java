/*
 * Keeps the state of one ad response for its subclasses. invokeHeaderWrapper wraps the headers in
 * a HeaderWrapper, setAd and getAd hold the prepared markup that CylerenAdView loads, and
 * mAdDownloadListener is the callback that subclasses use to report it.
 */
package com.cyleren.android.ads.common;

import java.util.Map;

/**
 * Base of the ad managers: holds the ad response's headers and the prepared ad, and tells the
 * ad view when the ad is ready.
 */
public abstract class BaseManager {
	protected AdDownloadListener mAdDownloadListener;
	private HeaderWrapper mHeaderWrapper;
	private String mAd;

	public interface AdDownloadListener {
		/**
		 * @param ad the prepared markup, or null when the server had no ad
		 */
		void onAdDownloaded(String ad);
	}

	public interface BrowserCallBack {
		/**
		 * Called when the in-app browser closes; true when the back key closed it.
		 */
		void onCallBack(boolean isBackPressed);
	}

	/**
	 * Replaces any earlier wrapper; HeaderWrapper keeps the given map itself rather than a copy.
	 */
	public void invokeHeaderWrapper(Map<String, String> headers) {
		mHeaderWrapper = new HeaderWrapper(headers);
	}

	public HeaderWrapper getHeaderWrapper() {
		return mHeaderWrapper;
	}

	public void setAd(String ad) {
		mAd = ad;
	}

	public String getAd() {
		return mAd;
	}

	public abstract void invokeParser(String response, Map<String, String> headers);

	public abstract void cleanUp();
}
