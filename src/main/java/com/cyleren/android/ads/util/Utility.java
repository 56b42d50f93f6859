package com.cyleren.android.ads.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

	/**
	 * Reads a script shipped beside the classes (mraid.js), found through the given class's loader.
	 */
	public static String loadJavaScriptFiles(Context context, String fileName, Class<?> clazz) {
		InputStream in = clazz.getClassLoader().getResourceAsStream(fileName);
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e("cyleren", "cannot read " + fileName, e);
			return "";
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static int convertPixelsToDp(float px) {
		return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
	}

	public static int convertDpToPixel(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static boolean isKitkatAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * The creative's arguments as a map: nested objects become HashMaps, other values stay as JSON
	 * gave them.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
		}
		return map;
	}

	/**
	 * A calendar insert for the creative's event; start and end are W3C dates such as
	 * 2026-12-24T18:00:00+0100, or milliseconds.
	 */
	public static Intent getCalendarEvent(String start, String end, String location, String summary, String description) {
		return new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(start))
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(end))
				.putExtra(CalendarContract.Events.EVENT_LOCATION, location)
				.putExtra(CalendarContract.Events.TITLE, summary)
				.putExtra(CalendarContract.Events.DESCRIPTION, description);
	}

	private static long parseDate(String date) {
		try {
			return Long.parseLong(date);
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date).getTime();
			} catch (ParseException e1) {
				Log.d("cyleren", "bad calendar date " + date);
				return 0;
			}
		}
	}
}
