// Stand-in for androidgpxparser (not served): a segment of a track.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> points = new ArrayList<>();

    public List<TrackPoint> getTrackPoints() {
        return points;
    }
}
