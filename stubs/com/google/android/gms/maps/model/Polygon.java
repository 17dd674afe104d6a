// Stand-in for the Google Maps SDK (served only with Play services): an area on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final List<Polygon> map;
    private final List<LatLng> points;

    public Polygon(PolygonOptions options, String id, List<Polygon> map) {
        this.id = id;
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
