// Stand-in for androidgpxparser (not served): a named track.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public String name;
    private final List<TrackSegment> segments = new ArrayList<>();

    public String getTrackName() {
        return name;
    }

    public List<TrackSegment> getTrackSegments() {
        return segments;
    }
}
