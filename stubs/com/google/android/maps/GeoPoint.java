// Stand-in for the device's maps library (com.google.android.maps), for running under
// Robolectric. It draws nothing; it only keeps the state the app sets and reads.
package com.google.android.maps;

public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint))
			return false;
		GeoPoint g = (GeoPoint) o;
		return g.latitudeE6 == latitudeE6 && g.longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}
}
