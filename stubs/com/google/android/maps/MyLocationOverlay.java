// Stand-in for the device's maps library (com.google.android.maps), for running under
// Robolectric. It draws nothing; it only keeps the state the app sets and reads.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	private boolean myLocationEnabled;
	private boolean compassEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		myLocationEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		myLocationEnabled = false;
	}

	public boolean enableCompass() {
		compassEnabled = true;
		return true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}
}
