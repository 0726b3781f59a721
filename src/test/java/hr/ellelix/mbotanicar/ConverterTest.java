package hr.ellelix.mbotanicar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import hr.ellelix.mbotanicar.transformacije.Converter;

/**
 * Converter: WGS84 latitude/longitude to Gauss-Krüger zone 5 (Bessel 1841, central meridian 15°,
 * scale 0.9999, false easting 5 500 000 m) through a datum shift of 675, -205, 475 m, and back.
 */
public class ConverterTest {

	@Test
	public void gridValuesMatchAnIndependentComputation() {
		// Worked out apart from the app (python3): an exact geocentric shift WGS84 -> Bessel by
		// -675, +205, -475 m, then Krüger's n-series for the projection: E 5576679.88, N 5075001.44.
		// The app uses Molodensky's shift and another series (a centimetre apart here) and rounds to
		// whole metres: 0.6 m tolerance.
		Converter c = new Converter(45.815, 15.9819);
		assertEquals(5576679.88, c.getEasting(), 0.6);
		assertEquals(5075001.44, c.getNorthing(), 0.6);
	}

	@Test
	public void gridAndBackGivesThePointAgain() {
		Converter grid = new Converter(43.508, 16.44);
		Converter back = new Converter(grid.getEasting(), grid.getNorthing());
		// 1e-5° is about 1 m, above the half metre that rounding the grid values can move the point.
		assertEquals(43.508, back.getLatitude(), 1e-5);
		assertEquals(16.44, back.getLongitude(), 1e-5);
	}
}
