package com.cytelin.antennapointer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

/**
 * Great-circle sums on a sphere of radius 6371 km (angles in degrees, distances in km), the
 * coordinate checks and the path of a chosen file.
 */
public class utils {

    static final double R = 6371;

    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";

    /**
     * Latitude of the point reached from (lat, lon) along the initial bearing after distance km.
     */
    public double destLat(double lat, double lon, double bearing, double distance) {
        double fi = Math.toRadians(lat);
        double d = distance / R;
        double b = Math.toRadians(bearing);
        return Math.toDegrees(Math.asin(Math.sin(fi) * Math.cos(d) + Math.cos(fi) * Math.sin(d) * Math.cos(b)));
    }

    /**
     * Longitude of the same point, in [-180, 180).
     */
    public double destLon(double lat, double lon, double bearing, double distance) {
        double fi = Math.toRadians(lat);
        double d = distance / R;
        double b = Math.toRadians(bearing);
        double fi2 = Math.toRadians(destLat(lat, lon, bearing, distance));
        double lambda = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(fi),
                Math.cos(d) - Math.sin(fi) * Math.sin(fi2));
        double wynik = (Math.toDegrees(lambda) + 540) % 360;
        if (wynik < 0)
            wynik += 360;
        return wynik - 180;
    }

    /**
     * Initial bearing from the first point to the second, in [0, 360).
     */
    public double getBearing(double lat1, double lon1, double lat2, double lon2) {
        double fi1 = Math.toRadians(lat1);
        double fi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLambda) * Math.cos(fi2);
        double x = Math.cos(fi1) * Math.sin(fi2) - Math.sin(fi1) * Math.cos(fi2) * Math.cos(dLambda);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Great-circle distance in km (haversine).
     */
    public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dFi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dFi / 2) * Math.sin(dFi / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * "(min° - max°)" of a sector: centre ∓ width/2 in the width form, else from and to. Each angle
     * is taken as (x + 360) % 360, as fragment_map's opis_sektora does.
     */
    public String opis_sektora(double srodek, double a, double b, boolean szerokosc) {
        double minAz, maxAz;
        if (szerokosc) {
            minAz = srodek - a / 2;
            maxAz = srodek + a / 2;
        } else {
            minAz = a;
            maxAz = b;
        }
        minAz = (minAz + 360) % 360;
        maxAz = (maxAz + 360) % 360;
        return "(" + minAz + "\u00B0 - " + maxAz + "\u00B0)";
    }

    public boolean checkLatitude(double latitude) {
        return latitude >= -90 && latitude <= 90;
    }

    public boolean checkLongitude(double longitude) {
        return longitude >= -180 && longitude <= 180;
    }

    /**
     * The absolute path of the file behind a Uri from a file chooser: file: Uris, external storage
     * documents ("primary:rel" or "VOLUME:rel") and content Uris with a _data column.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            String rel = split.length > 1 ? split[1] : "";
            if ("primary".equalsIgnoreCase(split[0]))
                return Environment.getExternalStorageDirectory() + "/" + rel;
            return "/storage/" + split[0] + "/" + rel;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor == null)
            return null;
        try {
            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            return null;
        } finally {
            cursor.close();
        }
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }
}
