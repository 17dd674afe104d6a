// Stand-in for the Google Maps SDK (served only with Play services): a piece of a line pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
