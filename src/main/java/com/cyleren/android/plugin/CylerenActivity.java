package com.cyleren.android.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

/**
 * Standalone activity with its own layout and menu; the Unity bridge does not use it.
 */
public class CylerenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cyleren);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cyleren, menu);
		return true;
	}
	
	/**
	 * Only writes a log line, so a caller can see the plugin was reached.
	 */
	public void getData(){
		Log.i("CylerenActivity", "CylerenUnityPluginCalled");
	}

}
