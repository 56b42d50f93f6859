/*
 * Builds the size entry with the given width and height, in the same shape as screenSize.
 */
package com.cyleren.android.ads.common.mraid.controller;

public class MraidSizeChangeProperty extends MraidProperty {

	private MraidSizeChangeProperty(float width, float height) {
		super("size", size(width, height));
	}

	public static MraidSizeChangeProperty createWithSize(float width, float height) {
		return new MraidSizeChangeProperty(width, height);
	}
}
