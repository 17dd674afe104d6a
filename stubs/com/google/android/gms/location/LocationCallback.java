// Stand-in for Play services' fused location (play-services-location needs Play services on the
// phone): receives positions.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
