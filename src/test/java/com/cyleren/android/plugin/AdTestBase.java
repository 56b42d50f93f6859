package com.cyleren.android.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.PopupWindow;

import com.cyleren.adserver.AdServer;
import com.cyleren.android.ads.api.CylerenCustomWebview;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the stand-in ad server and Unity's activity, as the example does, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
	protected Activity activity;
	protected AdServer server;

	@Before
	public void startUnity() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = new AdServer(new File("stubs/adserver"), activity.getString(R.string.cyleren_ad_server));
		UnityPlayer.currentActivity = activity;
	}

	private final List<UnityBridge> mBridges = new ArrayList<UnityBridge>();

	/** Cancels each ad, so that no billboard outlives its test. */
	@After
	public void stopServer() {
		for (UnityBridge bridge : mBridges) {
			bridge.adView.cancelAd();
		}
		server.stop();
	}

	protected UnityBridge bridge(String zone, int uxType) {
		UnityBridge bridge = new UnityBridge(zone, uxType);
		mBridges.add(bridge);
		bridge.setCallbackHandlerName("Ad");
		bridge.setAdListener();
		bridge.setViewMandatoryListener();
		shadowOf(getMainLooper()).idle();
		return bridge;
	}

	/** The messages that Unity received, as "method(argument)". */
	protected static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg.substring("Ad.".length()));
		}
		return messages;
	}

	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out; Unity received " + messages());
		}
	}

	protected static void waitFor(String message) throws InterruptedException {
		waitUntil(() -> messages().contains(message + "()"));
	}

	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Hands the ad's web view a mraid:// command, as the page's mraid.js sends it. */
	protected static void mraid(CylerenCustomWebview webView, String functionName, String args) {
		String url = "mraid://" + Uri.encode("{\"functionName\":\"" + functionName + "\",\"args\":" + args + "}");
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(getMainLooper()).idle();
	}
}
