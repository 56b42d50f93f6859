package com.cyleren.android.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.cyleren.android.ads.api.CylerenAdView;
import com.cyleren.android.ads.api.CylerenCustomWebview;
import com.cyleren.android.ads.util.Utility;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UnityBridgeTest extends AdTestBase {

	@Test
	public void bannerLoadsAndSitsWhereSetPositionPutsIt() throws Exception {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		banner.setPosition(3);
		banner.loadAd();
		waitFor("adViewDidLoadAd");

		assertEquals(activity.findViewById(android.R.id.content), banner.adView.getParent());
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.adView.getLayoutParams()).gravity);
		CylerenCustomWebview webView = (CylerenCustomWebview) banner.adView.getChildAt(0);
		assertEquals(Utility.convertDpToPixel(320), webView.getLayoutParams().width);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Cyleren banner"));
	}

	@Test
	public void billboardShowsFullScreenAndCloseAndBackDismissIt() throws Exception {
		UnityBridge billboard = bridge("billboard", CylerenAdView.UX_INTERSTITIAL);
		billboard.loadAd();
		waitFor("adViewDidLoadAd");
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		View close = popup.getContentView().findViewById(R.id.iv_close_button);
		assertEquals(View.GONE, close.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertFalse(popup.isShowing());
		assertTrue(messages().contains("willDismissOverlay()"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		billboard.loadAd();
		waitUntil(() -> Collections.frequency(messages(), "adViewDidLoadAd()") == 2);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		View window = latestPopup().getContentView().getRootView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void cachedAdShowsOnShowAdAndOrientationIsAskedFor() throws Exception {
		UnityBridge billboard = bridge("billboard", CylerenAdView.UX_INTERSTITIAL);
		billboard.cacheAd();
		waitFor("adViewDidCacheAd");
		assertFalse(messages().contains("adViewDidLoadAd()"));
		billboard.showAd();
		shadowOf(getMainLooper()).idle();
		assertTrue(messages().contains("adViewDidLoadAd()"));
		billboard.showAd();
		shadowOf(getMainLooper()).idle();
		assertTrue(messages().contains("didFailedToLoadAd()"));

		// Unity calls from its own thread, before the UI thread has built the view.
		Thread unity = new Thread(() -> new UnityBridge("banner", CylerenAdView.UX_BANNER).loadAdWithOrientation(0));
		unity.start();
		unity.join();
		waitUntil(() -> server.getAdRequests().size() == 2);
		assertEquals("0", server.getAdRequests().get(1).get("orientation"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void cancelAdDropsThePendingRequestAndTheAdShown() throws Exception {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		banner.setRefresh(true);
		banner.loadAd();
		waitFor("adViewDidLoadAd");
		banner.loadAd();
		banner.cancelAd();
		waitUntil(() -> server.getAdRequests().size() == 2);
		Thread.sleep(200);
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(1, Collections.frequency(messages(), "adViewDidLoadAd()"));
		assertEquals(0, banner.adView.getChildCount());
		assertEquals(2, server.getAdRequests().size());
	}

	@Test
	public void unknownZoneFailsAndStoppedServerReportsConnectionFailure() throws Exception {
		bridge("nosuchzone", CylerenAdView.UX_BANNER).loadAd();
		waitFor("didFailedToLoadAd");
		assertFalse(messages().contains("onConnectionFailure()"));

		server.stop();
		ShadowLog.clear();
		bridge("banner", CylerenAdView.UX_BANNER).loadAd();
		waitFor("onConnectionFailure");
		assertTrue(messages().contains("didFailedToLoadAd()"));
	}

	@Test
	public void refreshReloadsTheBannerUntilPausedOrStopped() throws Exception {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		banner.setRefresh(true);
		banner.setRefreshRate(5);
		banner.loadAd();
		waitFor("adViewDidLoadAd");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> Collections.frequency(messages(), "adViewDidLoadAd()") == 2);

		banner.pauseRefresh();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		banner.resumeRefresh();
		banner.stopRefresh();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		Thread.sleep(200);
		assertEquals(2, server.getAdRequests().size());
	}

	@Test
	public void targetingReachesTheAdRequest() throws Exception {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		banner.setAge("30");
		banner.setCity("Oslo");
		banner.setCountry("NO");
		banner.setDOB(new Date(0));
		banner.setEmail("a@b.c");
		banner.setGender("f");
		banner.setLanguageOfArticle("nb");
		banner.setSection("sport");
		banner.setLoginId("user7");
		banner.setUserDidIAP(true);
		banner.setUserDidIncent(false);
		banner.setTestDevices("d1, d2");
		banner.loadAd();
		waitFor("adViewDidLoadAd");

		Map<String, String> request = server.getAdRequests().get(0);
		assertEquals("banner", request.get("zone"));
		assertEquals("30/Oslo/NO/1970-01-01/a@b.c/f/nb/sport/user7/true/false/d1, d2", String.join("/", request.get("age"), request.get("city"),
				request.get("country"), request.get("dob"), request.get("email"), request.get("gender"), request.get("loa"), request.get("section"),
				request.get("login_id"), request.get("iap"), request.get("incent"), request.get("test_devices")));
	}

	@Test
	public void requestOptionsBlockOrKeepTheAd() throws Exception {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		banner.setBlockAd(true);
		banner.loadAd();
		shadowOf(getMainLooper()).idle();
		assertTrue(messages().contains("didFailedToLoadAd()"));
		banner.setBlockAd(false);
		banner.setShowAdsSessionCount(2);
		banner.loadAd();
		banner.setShowAdsSessionCount(0);
		banner.setTimeOut(5);
		banner.loadAd();
		waitFor("adViewDidLoadAd");
		assertEquals(1, server.getAdRequests().size());
		assertEquals(2, Collections.frequency(messages(), "didFailedToLoadAd()"));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		banner.setDisplayOffline(true);
		banner.loadAd();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, banner.adView.getChildCount());
		assertTrue(messages().contains("onConnectionFailure()"));
		banner.setDisplayOffline(false);
		banner.loadAd();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, banner.adView.getChildCount());
	}

	@Test
	public void advertisingIdReachesUnityAndTheAdRequest() throws Exception {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		Thread idThread = new Thread(banner::getIdThread);
		idThread.start();
		idThread.join();
		String id = messages().get(0).replaceAll("advId\\((.*)\\)", "$1");
		assertEquals(36, id.length());
		banner.loadAd();
		waitFor("adViewDidLoadAd");
		assertEquals(id, server.getAdRequests().get(0).get("advid"));
	}

	@Test
	public void flurrySessionStartsAndEnds() {
		UnityBridge banner = bridge("banner", CylerenAdView.UX_BANNER);
		banner.doOnStartSessionForFlurry("key1");
		banner.doOnEndSessionForFlurry();
		shadowOf(getMainLooper()).idle();
		assertEquals("session ended for key1", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
	}
}
