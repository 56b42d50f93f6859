/*
 * Drives UnityBridge end to end under Robolectric: it builds an activity, starts an AdServer on
 * the stubs/adserver folder at the address that the app's cyleren_ad_server string names, and
 * gives the activity to UnityPlayer before any bridge call. A banner is loaded, then a billboard
 * is cached and shown. Each step waits until its callback message shows up in the UnityPlayer log.
 * The output lists those messages and the requests the server recorded.
 */
package com.cyleren.android.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyleren.adserver.AdServer;
import com.cyleren.android.ads.api.CylerenAdView;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: starts the stand-in ad server, calls UnityBridge as a Unity script would and
 * prints what Unity receives and what the ad server saw. Run: mvn -q -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdServer server = new AdServer(new File("stubs/adserver"), activity.getString(R.string.cyleren_ad_server));
		UnityPlayer.currentActivity = activity;

		UnityBridge banner = new UnityBridge("banner", CylerenAdView.UX_BANNER);
		banner.setCallbackHandlerName("BannerAd");
		banner.setAdListener();
		banner.setViewMandatoryListener();
		banner.setAge("30");
		banner.setCountry("NO");
		banner.setTestDevices("device-1,device-2");
		banner.setPosition(8);
		banner.loadAd();
		// Each wait runs the main looper, where ConnectionManager posts its responses; without
		// waiting, no callback would arrive before the next step.
		waitFor("BannerAd.adViewDidLoadAd");

		UnityBridge billboard = new UnityBridge("billboard", CylerenAdView.UX_INTERSTITIAL);
		billboard.setCallbackHandlerName("BillboardAd");
		billboard.setAdListener();
		billboard.cacheAd();
		waitFor("BillboardAd.adViewDidCacheAd");
		billboard.showAd();
		waitFor("BillboardAd.adViewDidLoadAd");

		// getAdvertisingIdInfo blocks, so Unity calls this off the main thread
		Thread idThread = new Thread(billboard::getIdThread);
		idThread.start();
		idThread.join();
		billboard.doOnStartSessionForFlurry("example-flurry-key");
		billboard.doOnEndSessionForFlurry();
		// Runs any work still queued on the main looper before the logs are read.
		shadowOf(getMainLooper()).idle();
		Robolectric.buildActivity(CylerenActivity.class).setup().get().getData();

		System.out.println("What Unity received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("  " + item.msg);
		}
		System.out.println("What the ad server saw:");
		for (Object request : server.getAdRequests()) {
			System.out.println("  ad request " + request);
		}
		// get(0) needs at least one entry under the CylerenActivity tag and throws if there is
		// none.
		System.out.println("Flurry: " + ShadowLog.getLogsForTag("FlurryAgent").size() + " session calls; CylerenActivity: "
				+ ShadowLog.getLogsForTag("CylerenActivity").get(0).msg);
		server.stop();
	}

	/**
	 * Polls up to 250 times, 20 ms apart, so roughly five seconds plus looper time. Each round
	 * idles the main looper so posted responses run, then looks for a UnityPlayer log message that
	 * starts with the given prefix; a message left by an earlier step also matches.
	 */
	private static void waitFor(String message) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
				if (item.msg.startsWith(message)) {
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Unity never received " + message);
	}
}
