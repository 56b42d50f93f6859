/*
 * Builds the viewable entry, a bare JSON boolean such as "viewable": false.
 */
package com.cyleren.android.ads.common.mraid.controller;

public class MraidViewableProperty extends MraidProperty {

	private MraidViewableProperty(boolean viewable) {
		super("viewable", viewable);
	}

	public static MraidViewableProperty createWithViewable(boolean viewable) {
		return new MraidViewableProperty(viewable);
	}
}
