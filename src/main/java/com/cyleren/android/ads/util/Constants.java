/*
 * Header name constants that HeaderWrapper looks up in the response's header map, plus empty
 * interfaces that declare nothing.
 */
package com.cyleren.android.ads.util;

/**
 * Names shared by the ad request, the ad server's response headers and the MRAID controller.
 */
public class Constants {

	/**
	 * Response headers of the ad server, read by the header wrapper. Their names carry no case.
	 */
	public static final String HEADER_AD_WIDTH = "X-CYLEREN-AD-WIDTH";
	public static final String HEADER_AD_HEIGHT = "X-CYLEREN-AD-HEIGHT";
	public static final String HEADER_AD_TYPE = "X-CYLEREN-AD-TYPE";
	public static final String HEADER_AD_ORIENTATION = "X-CYLEREN-AD-ORIENTATION";
	public static final String HEADER_CLOSE_BUTTON_DELAY = "X-CYLEREN-CLOSE-BUTTON-DELAY";

	public interface MraidJsonKeys {
	}

	public interface MraidCommands {
	}

	public interface VideoAdParameters {
	}
}
