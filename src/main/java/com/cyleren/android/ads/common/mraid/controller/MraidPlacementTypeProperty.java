/*
 * Builds the placementType entry as a quoted string, for example "placementType": "inline" from
 * CylerenAdView.getPlacementType.
 */
package com.cyleren.android.ads.common.mraid.controller;

public class MraidPlacementTypeProperty extends MraidProperty {

	private MraidPlacementTypeProperty(String placementType) {
		super("placementType", placementType);
	}

	/**
	 * @param placementType "inline" or "interstitial"
	 */
	public static MraidPlacementTypeProperty createWithType(String placementType) {
		return new MraidPlacementTypeProperty(placementType);
	}
}
