// Stand-in for androidgpxparser (not served): a point of a track, with its time when given.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public class TrackPoint extends Point {
    public DateTime time;

    public TrackPoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }

    public DateTime getTime() {
        return time;
    }
}
