package hr.ellelix.mbotanicar.transformacije;

/**
 * Latitude and longitude in radians, height in metres.
 */
public class GeodeticCoordinates {
    public double latitude;
    public double longitude;
    public double height;

    public GeodeticCoordinates(double latitude, double longitude, double height) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
    }
}
