package com.cyleren.android.ads.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyleren.android.ads.common.mraid.controller.MraidAdController;

/**
 * The in-app browser for the ad's web links: shows the "url" extra full screen, locked to the
 * "screen_orientation" extra unless it is -1. Leaving it tells the ad's controller, and whether
 * the back key left it.
 */
public class WebViewFullscreenActivity extends Activity {
	private boolean mBackPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getIntent().getIntExtra("screen_orientation", -1);
		if (orientation != -1) {
			setRequestedOrientation(orientation);
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		mBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (isFinishing() && MraidAdController.sBrowserCallbackListener != null) {
			MraidAdController.sBrowserCallbackListener.onCallBack(mBackPressed);
		}
		super.onDestroy();
	}
}
