/*
 * Stand-in for Unity's player (the host program that loads this plug-in), which can't be had here.
 * It holds the activity that Unity would run the game in and logs each message that the plug-in
 * sends to a Unity object, under the tag "UnityPlayer", so a run shows what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Only logs; Unity calls the named GameObject's method instead.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
