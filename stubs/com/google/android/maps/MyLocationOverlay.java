// Stand-in for the device's maps library (com.google.android.maps), for running under
// Robolectric. It draws nothing and, with no device location layer, does nothing when enabled.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}
