// Stand-in for the Google Maps SDK (served only with Play services): the map's UI flags.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compass = true, rotateGestures = true, zoomControls, myLocationButton = true, mapToolbar = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
