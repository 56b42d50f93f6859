package com.cyleren.android.ads.common.mraid.controller;

import static org.junit.Assert.assertEquals;

import com.cyleren.android.ads.api.CylerenAdView;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Runs mraid.js in a JavaScript engine: commands leave as the controller reads them, and the
 * controller's change events reach the creative.
 */
public class MraidJsTest {

	@Test
	public void commandsLeaveOneAtATimeAndChangeEventsReachTheCreative() throws Exception {
		Context js = Context.enter();
		try {
			js.setLanguageVersion(Context.VERSION_ES6);
			Scriptable page = js.initStandardObjects();
			js.evaluateString(page, "var sent = []; var window = this;"
					+ "Object.defineProperty(window, 'location', {set: function (url) { sent.push(decodeURIComponent(url)); }});", "page", 1, null);
			js.evaluateString(page, IOUtils.toString(getClass().getClassLoader().getResourceAsStream("mraid.js"), StandardCharsets.UTF_8), "mraid.js", 1, null);
			js.evaluateString(page, "var events = []; mraid.addEventListener('stateChange', function (state) { events.push(state); });"
					+ "mraid.useCustomClose(true); mraid.setResizeProperties({width: 300, height: 250, allowOffscreen: false});", "creative", 1, null);
			assertEquals("mraid://{\"functionName\":\"usecustomclose\",\"args\":{\"shouldUseCustomClose\":\"true\"}}",
					js.evaluateString(page, "sent.join(' ')", "check", 1, null));

			js.evaluateString(page, "window.mraidbridge.nativeCallComplete(sent[0]);", "controller", 1, null);
			assertEquals("mraid://{\"functionName\":\"setResizeProperties\",\"args\":{\"resizeProperties\":{\"width\":300,\"height\":250,\"allowOffscreen\":\"false\"}}}",
					js.evaluateString(page, "sent[1]", "check", 1, null));

			String state = MraidStateProperty.createWithViewState(CylerenAdView.ViewState.EXPANDED).toString();
			String supports = new MraidSupportsProperty().withSms(true).withTel(false).toString();
			js.evaluateString(page, "window.mraidbridge.fireChangeEvent({" + state + ", " + supports + "});", "controller", 1, null);
			assertEquals("expanded expanded true false", js.evaluateString(page,
					"events.join() + ' ' + mraid.getState() + ' ' + mraid.supports('sms') + ' ' + mraid.supports('tel')", "check", 1, null));
		} finally {
			Context.exit();
		}
	}
}
