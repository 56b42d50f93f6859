/*
 * Requests, caches and shows the ads of one zone. Each load or cache call goes through requestAd,
 * which checks blocking, the session count and the network, then asks ConnectionManager with the
 * targeting map. Each response builds a MraidAdController, and its AdLoad callback either keeps it
 * as the cached controller or passes it to show. show puts a new web view inline for a banner or
 * hands it to the controller as a billboard, reports the load and schedules the next refresh.
 * mRequestId ties these together: bumping it in requestAd or cancelAd makes every older response
 * and download callback return early.
 */
package com.cyleren.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyleren.android.ads.common.BaseManager;
import com.cyleren.android.ads.common.CylerenAdListener;
import com.cyleren.android.ads.common.HeaderWrapper;
import com.cyleren.android.ads.common.RefreshHandler;
import com.cyleren.android.ads.common.mraid.controller.MraidAdController;
import com.cyleren.android.ads.network.ConnectionManager;
import com.cyleren.android.ads.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the ads of one zone: a banner inside this view, or a billboard (interstitial) full screen.
 * Each ad response goes to a MraidAdController, which prepares the markup and answers the
 * creative's MRAID commands; every event reaches the CylerenAdListener.
 */
public class CylerenAdView extends RelativeLayout implements RefreshHandler.RefreshListener {
	/**
	 * These are the ux values sent with each request; only UX_INTERSTITIAL shows full screen, and
	 * only UX_BANNER refreshes.
	 */
	public static final int UX_BANNER = 0;
	public static final int UX_INTERSTITIAL = 1;
	private static final String TAG = "CylerenAdView";
	private static final String PREFS = "cyleren_ads";
	private static final String SESSION_COUNT = "session_count";
	/** The app's sessions are counted once a process, by the first ad view. */
	private static boolean sSessionCounted;

	public enum ViewState {
		DEFAULT, EXPANDED, RESIZED
	}

	/**
	 * show resets it to false for each new ad.
	 */
	public boolean isClickTracked;
	/**
	 * Sent as the advid parameter; while null, the parameter is left out, because
	 * ConnectionManager skips null values.
	 */
	public String mAdvertisingId;

	private final String mZoneId;
	private final int mUxType;
	/**
	 * Starts as a listener that ignores every event, so the callbacks below need no null check.
	 */
	private CylerenAdListener mAdListener = new CylerenAdListener();
	private ViewMandatoryListener mViewMandatoryListener;
	/**
	 * Posts onRefresh on the main looper; scheduleRefresh is the only place here that starts or
	 * stops it.
	 */
	private final RefreshHandler mRefreshHandler = new RefreshHandler(this);
	private boolean mRefresh, mRefreshPaused;
	/**
	 * Seconds; RefreshHandler turns them into milliseconds.
	 */
	private int mRefreshRate = 30;
	/** Targeting values, sent as parameters of each ad request. */
	private final Map<String, String> mTargeting = new HashMap<String, String>();
	/**
	 * Seconds; ConnectionManager uses the value for both the connect and the read timeout.
	 */
	private int mTimeOut = 10;
	private boolean mBlockAd, mDisplayOffline;
	/**
	 * Zero by default, so the session check in requestAd never blocks until this is set.
	 */
	private int mShowAdsSessionCount;
	/**
	 * -1 means none; each load records its orientation here, and onRefresh reuses it.
	 */
	private int mRequestedOrientation = -1;
	private int mPrevOrientation = -1;
	/** Counts the requests; a response to any but the latest is dropped. */
	private int mRequestId;
	/**
	 * mController is the ad on screen, and mCachedController is the one cacheAd prepared for
	 * showAd.
	 */
	private MraidAdController mController, mCachedController;
	/**
	 * The spinner shown while a billboard loads; null when none is up.
	 */
	private PopupWindow mDummyPopup;

	public CylerenAdView(Context context, String zoneId, int uxType) {
		super(context);
		mZoneId = zoneId;
		mUxType = uxType;
		// One session is counted per process, by the first view built; for example, the third
		// launch stores 3.
		if (!sSessionCounted) {
			sSessionCounted = true;
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			prefs.edit().putInt(SESSION_COUNT, prefs.getInt(SESSION_COUNT, 0) + 1).apply();
		}
	}

	public void loadAd() {
		requestAd(false, -1);
	}

	public void cacheAd() {
		requestAd(true, -1);
	}

	/**
	 * @param orientation 0 for a landscape ad, 1 for a portrait one
	 */
	public void loadAdWithOrientation(int orientation) {
		requestAd(false, orientation);
	}

	public void cacheAdWithOrientation(int orientation) {
		requestAd(true, orientation);
	}

	/**
	 * Shows the ad that cacheAd prepared.
	 */
	public void showAd() {
		// With nothing cached, the failure goes to the load callback, not the cache one.
		if (mCachedController == null) {
			mAdListener.didFailedToLoadAd("no cached ad");
			return;
		}
		MraidAdController controller = mCachedController;
		// Cleared before show, so the same controller cannot be shown twice.
		mCachedController = null;
		show(controller);
	}

	/**
	 * Drops the pending request and the ad shown or cached, and stops refreshing.
	 */
	public void cancelAd() {
		// Bumping the id makes any response still in flight return early.
		mRequestId++;
		stopRefresh();
		if (mCachedController != null) {
			mCachedController.cleanUp();
			mCachedController = null;
		}
		if (mController != null) {
			mController.dismissExpandView();
			mController.cleanUp();
			mController = null;
		}
		clearAd();
		dismissDummyPopupImmediately();
	}

	/**
	 * The checks run in the order blocked, session count, network. Each failure still bumps
	 * mRequestId, so an older pending response is dropped too. For example, with
	 * setShowAdsSessionCount(3) and a stored count of 2, the load fails with "no ads before
	 * session 3"; a banner with refresh on then tries again after the refresh rate.
	 */
	private void requestAd(final boolean cacheOnly, int orientation) {
		// Stored before any check, so onRefresh retries with the same orientation even after a
		// failure.
		mRequestedOrientation = orientation;
		final int requestId = ++mRequestId;
		if (mBlockAd) {
			failed(cacheOnly, "ads blocked");
			return;
		}
		if (getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(SESSION_COUNT, 0) < mShowAdsSessionCount) {
			failed(cacheOnly, "no ads before session " + mShowAdsSessionCount);
			return;
		}
		NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			// When offline, the shown ad is cleared unless setDisplayOffline(true) was called; the
			// load then fails as a connection failure either way.
			if (!mDisplayOffline) {
				clearAd();
			}
			connectionFailed(cacheOnly);
			return;
		}
		// Only a billboard load shows the spinner; caching shows nothing until showAd.
		if (!cacheOnly && mUxType == UX_INTERSTITIAL) {
			showDummyPopup();
		}
		// Copied so that the zone, ux and advid entries don't leak into the targeting map; null
		// values are dropped later by ConnectionManager.
		Map<String, String> params = new HashMap<String, String>(mTargeting);
		params.put("zone", mZoneId);
		params.put("ux", String.valueOf(mUxType));
		params.put("advid", mAdvertisingId);
		// The orientation parameter is sent only when the load named one.
		if (isSpecificOrientation()) {
			params.put("orientation", String.valueOf(orientation));
		}
		new ConnectionManager().requestAd(getContext(), params, mTimeOut, new Response.Listener<String>() {
			@Override
			public void onResponse(String response, Map<String, String> headers) {
				// Callbacks arrive on the main thread, where mRequestId also changes, so this
				// comparison drops responses to superseded or cancelled requests.
				if (requestId == mRequestId) {
					AdLoad load = new AdLoad(cacheOnly, requestId);
					// The load keeps the controller so that onAdDownloaded can cache or show it.
					load.mAdController = new MraidAdController(response, headers, load, CylerenAdView.this);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (requestId == mRequestId) {
					Log.d(TAG, "ad request failed", error);
					connectionFailed(cacheOnly);
				}
			}
		});
	}

	/**
	 * Takes the markup that the controller prepared for one request.
	 */
	private class AdLoad implements BaseManager.AdDownloadListener {
		private final boolean mCacheOnly;
		private final int mLoadId;
		private MraidAdController mAdController;

		AdLoad(boolean cacheOnly, int loadId) {
			mCacheOnly = cacheOnly;
			mLoadId = loadId;
		}

		@Override
		public void onAdDownloaded(String ad) {
			// Checked again because the controller can finish after a newer request or after
			// cancelAd.
			if (mLoadId != mRequestId) {
				return;
			}
			// A null ad means the server had none; the failure goes to the matching cache or load
			// callback.
			if (ad == null) {
				failed(mCacheOnly, "no ad");
			} else if (mCacheOnly) {
				mCachedController = mAdController;
				mAdListener.adViewDidCacheAd(CylerenAdView.this);
			} else {
				show(mAdController);
			}
		}
	}

	/**
	 * Cleans up the previous controller, makes this one the static browser callback target, and
	 * records the activity's requested orientation before the new ad is shown.
	 */
	private void show(MraidAdController controller) {
		if (mController != null) {
			mController.cleanUp();
		}
		MraidAdController.sBrowserCallbackListener = controller;
		mController = controller;
		isClickTracked = false;
		setPrevOrientation();
		CylerenCustomWebview webView = new CylerenCustomWebview(getContext());
		webView.setWebViewClient(new AdWebViewClient(controller));
		// A billboard's web view goes to the controller, along with whether the load asked for an
		// orientation. A banner sits in this view, sized from the width and height headers in dp,
		// converted to pixels.
		if (mUxType == UX_INTERSTITIAL) {
			controller.showBillboardAd(webView, isSpecificOrientation());
			dismissDummyPopupImmediately();
		} else {
			clearAd();
			HeaderWrapper headers = controller.getHeaderWrapper();
			// Missing or unparsable size headers give 0 dp, so the banner is then 0 by 0.
			LayoutParams params = new LayoutParams(Utility.convertDpToPixel(headers.getHeaderAdWidth()), Utility.convertDpToPixel(headers.getHeaderAdHeight()));
			params.addRule(CENTER_IN_PARENT);
			// Placed at index 0 so that clearAd finds it as the first child.
			addView(webView, 0, params);
		}
		webView.loadDataWithBaseURL(null, controller.getAd(), "text/html", "UTF-8", null);
		// Reported as soon as loading starts, before onPageFinished.
		mAdListener.adViewDidLoadAd(this);
		scheduleRefresh();
	}

	private void clearAd() {
		// Only the first child is destroyed, which is the one show puts at index 0.
		if (getChildAt(0) instanceof WebView) {
			((WebView) getChildAt(0)).destroy();
		}
		removeAllViews();
	}

	/**
	 * Every failure drops the spinner and reports to the cache or load callback; for a refreshing
	 * banner it also schedules another try.
	 */
	private void failed(boolean cacheOnly, String adState) {
		dismissDummyPopupImmediately();
		if (cacheOnly) {
			mAdListener.didFailedToCacheAd(adState);
		} else {
			mAdListener.didFailedToLoadAd(adState);
		}
		scheduleRefresh();
	}

	/**
	 * The mandatory listener hears of a connection failure before the ad listener does.
	 */
	private void connectionFailed(boolean cacheOnly) {
		if (mViewMandatoryListener != null) {
			mViewMandatoryListener.onConnectionFailure();
		}
		failed(cacheOnly, "connection failure");
	}

	/**
	 * Joins the ad's page to its controller.
	 */
	private class AdWebViewClient extends WebViewClient {
		private final MraidAdController mAdController;

		AdWebViewClient(MraidAdController controller) {
			mAdController = controller;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The page's default MRAID events fire only once the page has loaded; a billboard's
			// progress indicator is hidden at the same point.
			mAdController.callDefaultEventsOfJS();
			if (mUxType == UX_INTERSTITIAL) {
				mAdController.hideBillBoardProgress();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mraid://")) {
				mAdController.handleMraidJsCallBack(Uri.decode(url));
				return true;
			}
			// any other link that the creative follows opens as mraid.open does
			mAdListener.didInteractWithAd(CylerenAdView.this);
			try {
				// Wraps the link in the same JSON shape that a mraid.open command has:
				// functionName "open", with the link as args.url.
				JSONObject open = new JSONObject().put("functionName", "open").put("args", new JSONObject().put("url", url));
				mAdController.handleMraidJsCallBack("mraid://" + open);
			} catch (JSONException e) {
				Log.d(TAG, "cannot open " + url, e);
			}
			// Both branches return true, so the web view itself never navigates away from the ad.
			return true;
		}
	}

	/**
	 * A spinner over the activity while a billboard loads.
	 */
	private void showDummyPopup() {
		// Any earlier spinner is removed first, so at most one is up at a time.
		dismissDummyPopupImmediately();
		// The view's context must be an Activity here, as it must in setPrevOrientation.
		Activity activity = (Activity) getContext();
		mDummyPopup = new PopupWindow(new ProgressBar(activity), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mDummyPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void dismissDummyPopupImmediately() {
		if (mDummyPopup != null) {
			mDummyPopup.dismiss();
			mDummyPopup = null;
		}
	}

	public void willPresentOverLay() {
		mAdListener.willPresentOverlay(this);
	}

	public void willDismissOverLay() {
		mAdListener.willDismissOverlay(this);
	}

	public void willLeaveApp() {
		mAdListener.willLeaveApp(this);
	}

	public int getUxType() {
		return mUxType;
	}

	/**
	 * The MRAID placement type: "interstitial" for billboards and "inline" for everything else.
	 */
	public String getPlacementType() {
		return mUxType == UX_INTERSTITIAL ? "interstitial" : "inline";
	}

	/**
	 * Keeps the activity's requested orientation, to be restored when the ad lets it go.
	 */
	public void setPrevOrientation() {
		mPrevOrientation = ((Activity) getContext()).getRequestedOrientation();
	}

	public int getPreviousOrientation() {
		return mPrevOrientation;
	}

	/**
	 * The orientation that the load asked for: 0 landscape, 1 portrait, -1 none.
	 */
	public int getRequestedOrientation() {
		return mRequestedOrientation;
	}

	public boolean isSpecificOrientation() {
		return mRequestedOrientation != -1;
	}

	public void setAdListener(CylerenAdListener listener) {
		mAdListener = listener;
	}

	public void setViewMandatoryListener(ViewMandatoryListener listener) {
		mViewMandatoryListener = listener;
	}

	@Override
	public void onRefresh() {
		// A refresh is an ordinary load with the last requested orientation; it schedules itself
		// again through show or failed.
		requestAd(false, mRequestedOrientation);
	}

	/**
	 * While refresh is on and not paused, a banner reloads refresh-rate seconds after each load.
	 */
	private void scheduleRefresh() {
		// The mRequestId > 0 check keeps setRefresh, called before the first load, from starting a
		// timer; any other state stops the pending one. For example, setRefresh(true) followed by
		// loadAd on a banner at the default 30 seconds reloads 30 s after each success or failure.
		if (mRefresh && !mRefreshPaused && mUxType == UX_BANNER && mRequestId > 0) {
			mRefreshHandler.start(mRefreshRate);
		} else {
			mRefreshHandler.stop();
		}
	}

	public void setRefresh(boolean refresh) {
		mRefresh = refresh;
		scheduleRefresh();
	}

	public void setRefreshRate(int seconds) {
		mRefreshRate = seconds;
		scheduleRefresh();
	}

	public void pauseRefresh() {
		mRefreshPaused = true;
		scheduleRefresh();
	}

	public void resumeRefresh() {
		mRefreshPaused = false;
		scheduleRefresh();
	}

	public void stopRefresh() {
		// Unlike pauseRefresh, this clears the refresh flag, so resumeRefresh alone does not start
		// it again.
		mRefresh = false;
		scheduleRefresh();
	}

	public void setAge(String age) {
		mTargeting.put("age", age);
	}

	public void setCity(String city) {
		mTargeting.put("city", city);
	}

	public void setCountry(String country) {
		mTargeting.put("country", country);
	}

	public void setDOB(Date dob) {
		// Formatted as yyyy-MM-dd; a null date stores null, which drops the dob parameter from
		// later requests.
		mTargeting.put("dob", dob == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dob));
	}

	public void setEmail(String email) {
		mTargeting.put("email", email);
	}

	public void setGender(String gender) {
		mTargeting.put("gender", gender);
	}

	public void setLanguageOfArticle(String languageOfArticle) {
		mTargeting.put("loa", languageOfArticle);
	}

	public void setSection(String section) {
		mTargeting.put("section", section);
	}

	public void setLoginId(String loginId) {
		mTargeting.put("login_id", loginId);
	}

	public void setUserDidIAP(boolean userDidIAP) {
		// Sent as the text "true" or "false".
		mTargeting.put("iap", String.valueOf(userDidIAP));
	}

	public void setUserDidIncent(boolean userDidIncent) {
		mTargeting.put("incent", String.valueOf(userDidIncent));
	}

	public void setTestDevices(String[] testDeviceAdvIds) {
		// Joined with commas; for example, {"a","b"} is sent as a,b.
		mTargeting.put("test_devices", TextUtils.join(",", testDeviceAdvIds));
	}

	public void setTimeOut(int seconds) {
		mTimeOut = seconds;
	}

	/**
	 * While true, no ad is requested and each load fails.
	 */
	public void setBlockAd(boolean blockAd) {
		mBlockAd = blockAd;
	}

	/**
	 * No ad is requested before the app's given session.
	 */
	public void setShowAdsSessionCount(int sessionCount) {
		mShowAdsSessionCount = sessionCount;
	}

	/**
	 * With no network, the ad shown stays when true; else the view clears.
	 */
	public void setDisplayOffline(boolean displayOffline) {
		mDisplayOffline = displayOffline;
	}
}
