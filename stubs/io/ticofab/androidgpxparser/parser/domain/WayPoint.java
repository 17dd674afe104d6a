// Stand-in for androidgpxparser (not served): a named waypoint.
package io.ticofab.androidgpxparser.parser.domain;

public class WayPoint extends Point {
    public String name;

    public WayPoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }

    public String getName() {
        return name;
    }
}
