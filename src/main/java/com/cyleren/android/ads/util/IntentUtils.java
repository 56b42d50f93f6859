/*
 * Answers the MRAID support questions by building the intent each feature would start and asking
 * the package manager whether any activity resolves it. Picture storing instead checks the
 * platform level and a permission. Each answer is a boolean, matching the with* flags of
 * MraidSupportsProperty.
 */
package com.cyleren.android.ads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which of the creative's MRAID features this device can serve: each answers whether an app
 * answers the intent that the feature starts.
 */
public class IntentUtils {

	public static boolean isTelAvailable(Context context) {
		return isAnswered(context, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:")));
	}

	public static boolean isSmsAvailable(Context context) {
		return isAnswered(context, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
	}

	public static boolean isCalendarAvailable(Context context) {
		// Asks whether any app can insert a calendar event.
		return isAnswered(context, new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"));
	}

	public static boolean isBrowserAvailable(Context context) {
		// Resolved with a market URL, so it is true only when some app answers market links.
		return isAnswered(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")));
	}

	/**
	 * From Android 10 on, MediaStore takes pictures without a permission; before, the app needs
	 * WRITE_EXTERNAL_STORAGE.
	 */
	public static boolean isStorePictureSupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean isAnswered(Context context, Intent intent) {
		// Flag 0 also counts activities that do not declare the default category; from Android 11
		// on, the result also depends on the app's package visibility declarations.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
