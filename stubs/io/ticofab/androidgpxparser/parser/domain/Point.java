// Stand-in for androidgpxparser (not served): a point of a GPX file.
package io.ticofab.androidgpxparser.parser.domain;

public class Point {
    private final Double latitude, longitude;

    Point(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
