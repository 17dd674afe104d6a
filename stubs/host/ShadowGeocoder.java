// Stand-in for the geocoding backend behind android.location.Geocoder (Google's geocoding service,
// a server that these machines lack; world address data can't be had here). A Robolectric shadow,
// registered for every run in robolectric.properties: it answers from a small table of places.
// A name search returns the places whose name holds the text, ignoring case; a reverse lookup
// returns the place nearest to the point.
package host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    /** Name, admin area, country, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"Warszawa", "Mazowieckie", "Poland", 52.2297, 21.0122},
            {"Kraków", "Małopolskie", "Poland", 50.0647, 19.9450},
            {"Berlin", "Berlin", "Germany", 52.5200, 13.4050},
            {"London", "England", "United Kingdom", 51.5074, -0.1278},
            {"Tromsø", "Troms", "Norway", 69.6496, 18.9560},
            {"Nordkapp", "Finnmark", "Norway", 71.1685, 25.7838},
            {"Reykjavík", "Capital Region", "Iceland", 64.1466, -21.9426},
            {"Iqaluit", "Nunavut", "Canada", 63.7467, -68.5170},
            {"Anchorage", "Alaska", "United States", 61.2181, -149.9003},
            {"Quito", "Pichincha", "Ecuador", -0.1807, -78.4678},
            {"Santiago", "Región Metropolitana", "Chile", -33.4489, -70.6693},
            {"Cape Town", "Western Cape", "South Africa", -33.9249, 18.4241},
            {"Sydney", "New South Wales", "Australia", -33.8688, 151.2093},
    };

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES)
            if (found.size() < maxResults
                    && ((String) place[0]).toLowerCase(Locale.ROOT).contains(locationName.toLowerCase(Locale.ROOT)))
                found.add(address(place));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Object[] nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Object[] place : PLACES) {
            Location.distanceBetween(latitude, longitude, (Double) place[3], (Double) place[4], distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = place;
            }
        }
        List<Address> found = new ArrayList<>();
        if (maxResults > 0)
            found.add(address(nearest));
        return found;
    }

    /** Line 0 is the place's name, line 1 its admin area and country. */
    private static Address address(Object[] place) {
        Address address = new Address(Locale.ROOT);
        address.setAddressLine(0, (String) place[0]);
        address.setAddressLine(1, place[1] + ", " + place[2]);
        address.setAdminArea((String) place[1]);
        address.setLatitude((Double) place[3]);
        address.setLongitude((Double) place[4]);
        return address;
    }
}
