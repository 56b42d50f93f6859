/*
 * Performs the ad server's GET requests. requestAd builds an ad URL from the configured server
 * address and the parameters, downloadPictureToStore fetches an image, and fireClickTrackEvent
 * reports a click. All three go through get, which opens an HttpURLConnection on a new thread and
 * turns the body into a value with a BodyReader. It then posts either the value with its headers,
 * or the error, to the main looper. requestAd keeps the server address in a static field, so click
 * tracking must follow at least one ad request.
 */
package com.cyleren.android.ads.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

/**
 * The ad server's requests. Each runs on a thread of its own and answers on the main thread.
 */
public class ConnectionManager {
	/**
	 * Seconds, used for the picture and click requests.
	 */
	private static final int DEFAULT_TIME_OUT = 10;
	/** The ad server's address, read from the cyleren_ad_server setting by each ad request; click tracking uses it. */
	private static String sAdServer;

	/**
	 * Turns a response body into the value the listener receives; throwing IOException sends the
	 * error listener the failure instead.
	 */
	private interface BodyReader<T> {
		T read(InputStream in) throws IOException;
	}

	/**
	 * Asks for an ad: the body is the ad's markup, possibly empty, handed on with its headers.
	 */
	public void requestAd(Context context, Map<String, String> params, int timeOutSeconds, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// Looked up by resource name in the host app's package; getString throws when no such
		// string exists.
		sAdServer = context.getString(context.getResources().getIdentifier("cyleren_ad_server", "string", context.getPackageName()));
		Uri.Builder builder = Uri.parse(sAdServer).buildUpon().appendPath("ad");
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Null values are skipped, so an unset advertising id or targeting value is left out
			// of the URL.
			if (param.getValue() != null) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		get(builder.build().toString(), timeOutSeconds, new BodyReader<String>() {
			@Override
			public String read(InputStream in) throws IOException {
				// Reads the whole body as UTF-8; an empty body yields an empty string, not null.
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}, listener, errorListener);
	}

	public void downloadPictureToStore(Response.Listener<Bitmap> listener, Response.ErrorListener errorListener, String url) {
		get(url, DEFAULT_TIME_OUT, new BodyReader<Bitmap>() {
			@Override
			public Bitmap read(InputStream in) throws IOException {
				// decodeStream returns null for data it cannot decode; that becomes an IOException
				// so the error listener hears of it.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("not a picture");
				}
				return bitmap;
			}
		}, listener, errorListener);
	}

	public void fireClickTrackEvent(String advertisingId, String url) {
		// Builds on the address saved by the last requestAd, adding the click path, the clicked
		// url and, when known, the advertising id.
		Uri.Builder builder = Uri.parse(sAdServer).buildUpon().appendPath("click").appendQueryParameter("url", url);
		if (advertisingId != null) {
			builder.appendQueryParameter("advid", advertisingId);
		}
		get(builder.build().toString(), DEFAULT_TIME_OUT, new BodyReader<Void>() {
			@Override
			public Void read(InputStream in) {
				// The body is ignored; only a successful status matters.
				return null;
			}
		}, new Response.Listener<Void>() {
			@Override
			public void onResponse(Void response, Map<String, String> headers) {
				Log.d("cyleren", "click tracked");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("cyleren", "click tracking failed: " + error);
			}
		});
	}

	private <T> void get(final String url, final int timeOutSeconds, final BodyReader<T> reader, final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
		// Created on the calling thread but bound to the main looper, so callbacks always run on
		// the main thread whichever thread calls this.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					// Both timeouts use the same number of seconds: for example, 10 allows 10 s to
					// connect and then up to 10 s between reads, not 10 s in total.
					connection.setConnectTimeout(timeOutSeconds * 1000);
					connection.setReadTimeout(timeOutSeconds * 1000);
					// Any status outside 200 to 299 goes to the error listener; for example, 204
					// passes with an empty body and 404 fails.
					if (connection.getResponseCode() / 100 != 2) {
						throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
					}
					// header names carry no case
					final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						// The status line comes back under a null key and is skipped; for a
						// repeated header, only the first value is kept.
						if (header.getKey() != null) {
							headers.put(header.getKey(), header.getValue().get(0));
						}
					}
					// The body is read on this thread before posting, so the listener receives a
					// finished value.
					final T body = reader.read(connection.getInputStream());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onResponse(body, headers);
						}
					});
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							errorListener.onErrorResponse(new VolleyError(e));
						}
					});
				} finally {
					if (connection != null) {
						// Runs after posting on both paths and releases the connection on this
						// thread.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
