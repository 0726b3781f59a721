// Stand-in for the device's maps library (com.google.android.maps), for running under
// Robolectric. It draws nothing; it only keeps the state the app sets and reads.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
