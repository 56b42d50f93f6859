/*
 * Builds the screenSize entry, a JSON object holding the given width and height.
 */
package com.cyleren.android.ads.common.mraid.controller;

public class MraidScreenSizeProperty extends MraidProperty {

	private MraidScreenSizeProperty(float width, float height) {
		super("screenSize", size(width, height));
	}

	public static MraidScreenSizeProperty createWithSize(float width, float height) {
		return new MraidScreenSizeProperty(width, height);
	}
}
