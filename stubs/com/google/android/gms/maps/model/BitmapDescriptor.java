// Stand-in for the Google Maps SDK (served only with Play services): a marker's image, named by
// the hue or the resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
