/*
 * Enables JavaScript for every ad page and records each destroy() call in a flag that isDestroyed
 * reports, so callers can check it before touching the view.
 */
package com.cyleren.android.ads.api;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows an ad; it remembers being destroyed, so no script is sent to it after.
 */
public class CylerenCustomWebview extends WebView {
	private boolean mDestroyed;

	public CylerenCustomWebview(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void destroy() {
		mDestroyed = true;
		super.destroy();
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
}
