/*
 * Keeps at most one pending refresh on the main looper: start first removes any posted refresh and
 * then posts the same runnable again, so calls never stack up.
 */
package com.cyleren.android.ads.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener once, a given number of seconds after start, on the main thread.
 */
public class RefreshHandler extends Handler {
	private final RefreshListener mListener;

	public interface RefreshListener {
		void onRefresh();
	}

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			mListener.onRefresh();
		}
	};

	public RefreshHandler(RefreshListener listener) {
		super(Looper.getMainLooper());
		mListener = listener;
	}

	public void start(int seconds) {
		stop();
		// 1000L keeps the product a long; for example, 30 gives 30000 ms.
		postDelayed(mRefresh, seconds * 1000L);
	}

	public void stop() {
		removeCallbacks(mRefresh);
	}
}
