// Stand-in for the device's maps library (com.google.android.maps), for running under
// Robolectric. It draws nothing; it only keeps the state the app sets and reads.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		return zoomLevel;
	}
}
