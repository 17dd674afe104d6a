// Stand-in for the Google Maps SDK (served only with Play services): a dash of a line pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
