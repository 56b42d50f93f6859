package com.cyleren.android.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.cyleren.android.ads.api.CylerenAdView;
import com.cyleren.android.ads.api.CylerenCustomWebview;
import com.cyleren.android.ads.util.Utility;
import com.cyleren.android.ads.webview.WebViewFullscreenActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class MraidAdControllerTest extends AdTestBase {
	private UnityBridge mBridge;

	/** Loads the zone's ad through UnityBridge and answers the web view that shows it. */
	private CylerenCustomWebview load(String zone, int uxType) throws Exception {
		ShadowLog.clear();
		mBridge = bridge(zone, uxType);
		mBridge.setPosition(8);
		mBridge.loadAd();
		waitFor("adViewDidLoadAd");
		return (CylerenCustomWebview) (uxType == CylerenAdView.UX_BANNER ? mBridge.adView.getChildAt(0)
				: ((ViewGroup) latestPopup().getContentView()).getChildAt(0));
	}

	private Intent nextStartedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void markupCarriesMraidStyleAndCachingFlagAsTheHeadersSay() throws Exception {
		String banner = shadowOf(load("banner", CylerenAdView.UX_BANNER)).getLastLoadDataWithBaseURL().data;
		assertTrue(banner.startsWith("<!-- saved from url=(0014)about:internet --><!DOCTYPE html><html><script>var cylerenIsCachingEnabled=1;</script><head><style>"));
		assertTrue(banner.contains("</head><script>// MRAID"));

		String billboard = shadowOf(load("billboard", CylerenAdView.UX_INTERSTITIAL)).getLastLoadDataWithBaseURL().data;
		assertTrue(billboard.contains("window.mraidbridge = {"));
		assertTrue(billboard.contains("<head><style>*{border"));
		assertFalse(billboard.contains("cylerenIsCachingEnabled"));
	}

	@Test
	public void pageLoadFiresTheDefaultEventsAndHidesTheProgress() throws Exception {
		CylerenCustomWebview webView = load("billboard", CylerenAdView.UX_INTERSTITIAL);
		View progress = latestPopup().getContentView().findViewById(R.id.pb_billBoard_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		assertEquals("window.mraidbridge.fireReadyEvent();", shadowOf(webView).getLastEvaluatedJavascript());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void expandCloseUseCustomCloseAndResize() throws Exception {
		CylerenCustomWebview webView = load("banner", CylerenAdView.UX_BANNER);
		mraid(webView, "expand", "{\"shouldUseCustomClose\":\"false\",\"lockOrientation\":\"false\"}");
		PopupWindow expanded = latestPopup();
		assertTrue(expanded.isShowing());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, expanded.getWidth());
		assertEquals(0, mBridge.adView.getChildCount());
		assertTrue(messages().contains("willPresentOverlay()"));
		assertEquals(View.VISIBLE, expanded.getContentView().findViewById(R.id.iv_close_button).getVisibility());
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("window.mraidbridge.nativeCallComplete("));

		mraid(webView, "close", "{}");
		assertFalse(expanded.isShowing());
		assertEquals(webView, mBridge.adView.getChildAt(0));
		assertTrue(messages().contains("willDismissOverlay()"));

		mraid(webView, "usecustomclose", "{\"shouldUseCustomClose\":\"true\"}");
		mraid(webView, "expand", "{}");
		assertEquals(View.GONE, latestPopup().getContentView().findViewById(R.id.iv_close_button).getVisibility());
		mraid(webView, "close", "{}");

		mraid(webView, "setResizeProperties", "{\"resizeProperties\":{\"width\":300,\"height\":250}}");
		mraid(webView, "resize", "{}");
		assertTrue(latestPopup().isShowing());
		assertEquals(Utility.convertDpToPixel(300), latestPopup().getWidth());
		assertEquals(2, Collections.frequency(messages(), "willPresentOverlay()"));
		mraid(webView, "resize", "{}");
		mraid(webView, "close", "{}");
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void setOrientationPropertiesLocksTheActivity() throws Exception {
		CylerenCustomWebview webView = load("banner", CylerenAdView.UX_BANNER);
		mraid(webView, "setOrientationProperties", "{\"orientationProperties\":{\"allowOrientationChange\":\"true\",\"forceOrientation\":\"landscape\"}}");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		mraid(webView, "getOrientationProperties", "{}");
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("window.mraidbridge.nativeCallComplete("));
	}

	@Test
	public void openStartsOtherAppsAndTheBrowserWithClickTrackingOnce() throws Exception {
		CylerenCustomWebview webView = load("banner", CylerenAdView.UX_BANNER);
		mraid(webView, "open", "{\"url\":\"tel:5551234\"}");
		assertNull(nextStartedActivity());
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:")), dialer);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), dialer);
		mraid(webView, "open", "{\"url\":\"tel:5551234\"}");
		assertEquals("tel:5551234", nextStartedActivity().getDataString());
		assertTrue(messages().contains("willLeaveApp()"));
		mraid(webView, "open", "{\"url\":\"sms:5551234;body=Hi%20there\"}");
		Intent sms = nextStartedActivity();
		assertEquals("sms:5551234", sms.getDataString());
		assertEquals("Hi there", sms.getStringExtra("sms_body"));

		String link = activity.getString(R.string.cyleren_ad_server) + "/files/picture.png";
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		mraid(webView, "open", "{\"url\":\"" + link + "\"}");
		Intent browser = nextStartedActivity();
		assertEquals(WebViewFullscreenActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(link, browser.getStringExtra("url"));
		assertEquals(link, nextStartedActivity().getStringExtra("url"));
		mraid(webView, "open", "{\"url\":\"localhost/landing\"}");
		assertEquals("localhost/landing", nextStartedActivity().getStringExtra("url"));
		assertTrue(messages().contains("didInteractWithAd()"));
		waitUntil(() -> server.getClicks().size() == 1);
		Thread.sleep(200);
		assertEquals(1, server.getClicks().size());
		assertEquals(link, server.getClicks().get(0).get("url"));
	}

	@Test
	public void playVideoCreateCalendarEventAndStorePicture() throws Exception {
		CylerenCustomWebview webView = load("banner", CylerenAdView.UX_BANNER);
		mraid(webView, "playVideo", "{\"uri\":\"http://localhost/ad.mp4\"}");
		assertEquals("video/*", nextStartedActivity().getType());
		mraid(webView, "createCalendarEvent", "{\"start\":\"2026-12-24T18:00:00+0100\",\"end\":\"1798138800000\",\"location\":\"Oslo\",\"summary\":\"Sale\",\"description\":\"Big sale\"}");
		Intent event = nextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals("Sale", event.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(1798131600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		mraid(webView, "storePicture", "{\"uri\":\"" + activity.getString(R.string.cyleren_ad_server) + "/files/picture.png\"}");
		waitUntil(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void orientationChangeWhileExpandedAndBrowserReturn() throws Exception {
		CylerenCustomWebview webView = load("banner", CylerenAdView.UX_BANNER);
		mraid(webView, "expand", "{}");
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("window.mraidbridge.fireChangeEvent({\"size\": {"));

		mraid(webView, "open", "{\"url\":\"https://localhost/landing\"}");
		ActivityController<WebViewFullscreenActivity> browser = Robolectric.buildActivity(WebViewFullscreenActivity.class, nextStartedActivity()).setup();
		assertEquals("https://localhost/landing", shadowOf((WebView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
		browser.get().finish();
		browser.destroy();
		assertFalse(latestPopup().isShowing());
		assertEquals(webView, mBridge.adView.getChildAt(0));
	}
}
