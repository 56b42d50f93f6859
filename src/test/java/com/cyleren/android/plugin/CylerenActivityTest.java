package com.cyleren.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CylerenActivityTest {

	@Test
	public void opensWithLayoutAndMenuAndLogsGetData() {
		CylerenActivity activity = Robolectric.buildActivity(CylerenActivity.class).setup().get();
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));

		activity.getData();
		assertEquals("CylerenUnityPluginCalled", ShadowLog.getLogsForTag("CylerenActivity").get(0).msg);
	}
}
