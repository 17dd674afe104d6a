// Stand-in for the Google Maps SDK (served only with Play services): a line on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<Polyline> map;
    private List<LatLng> points;
    private boolean visible = true, clickable;

    /**
     * Keeps only the points and the clickable flag, while the real Polyline also takes width,
     * color, pattern and the other options.
     */
    public Polyline(PolylineOptions options, String id, List<Polyline> map) {
        this.id = id;
        this.map = map;
        points = new ArrayList<>(options.points);
        clickable = options.clickable;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
