// Stand-in for the Google Maps SDK (served only with Play services): a gap of a line pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
