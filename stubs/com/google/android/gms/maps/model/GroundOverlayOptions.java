// Stand-in for the Google Maps SDK (served only with Play services): the type only.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
}
