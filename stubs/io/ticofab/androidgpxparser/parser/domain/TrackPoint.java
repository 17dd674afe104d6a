// Stand-in for androidgpxparser (not served): a point of a track, with its elevation and time when given.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public class TrackPoint {
    private final Double latitude, longitude;
    public Double elevation;
    public DateTime time;

    public TrackPoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public DateTime getTime() {
        return time;
    }
}
