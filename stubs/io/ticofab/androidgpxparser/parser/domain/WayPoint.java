// Stand-in for androidgpxparser (not served): a named waypoint.
package io.ticofab.androidgpxparser.parser.domain;

public class WayPoint {
    private final Double latitude, longitude;
    public String name;

    public WayPoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
