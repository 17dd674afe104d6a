// Stand-in for the Google Maps SDK (served only with Play services): makes marker images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0;
    public static final float HUE_ORANGE = 30;
    public static final float HUE_YELLOW = 60;
    public static final float HUE_BLUE = 240;

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(HUE_RED, 0);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(-1, resourceId);
    }
}
