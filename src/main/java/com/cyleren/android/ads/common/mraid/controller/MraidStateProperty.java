/*
 * Builds the state entry from a ViewState, lowercased with the US locale so that it reads default,
 * expanded or resized on every device, whatever the device's own locale.
 */
package com.cyleren.android.ads.common.mraid.controller;

import com.cyleren.android.ads.api.CylerenAdView;

import java.util.Locale;

public class MraidStateProperty extends MraidProperty {

	private MraidStateProperty(CylerenAdView.ViewState viewState) {
		super("state", viewState.name().toLowerCase(Locale.US));
	}

	public static MraidStateProperty createWithViewState(CylerenAdView.ViewState viewState) {
		return new MraidStateProperty(viewState);
	}
}
