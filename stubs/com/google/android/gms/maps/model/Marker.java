// Stand-in for the Google Maps SDK (served only with Play services): a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private boolean draggable, visible, infoWindowShown;
    private float rotation;

    /**
     * Copies only some of the options: flat and zIndex set on MarkerOptions are dropped here,
     * while the real Marker keeps them.
     */
    public Marker(MarkerOptions options, String id, List<Marker> map) {
        this.id = id;
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        draggable = options.draggable;
        visible = options.visible;
        rotation = options.rotation;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Takes null as given, while the Maps SDK's Marker rejects a null position.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.remove(this);
    }
}
