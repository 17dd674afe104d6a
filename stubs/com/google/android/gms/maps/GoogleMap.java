// Stand-in for the Google Maps SDK's GoogleMap (a renderer served only with Play services): it
// draws nothing, keeps what the app adds to it and its camera, and hands the gestures that a
// caller makes on it (longClick, click, clickMarker, dragMarker) to the app's listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** What is on the map now. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private int nextId;
    private OnMapLongClickListener onMapLongClick;
    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;
    private OnMarkerDragListener onMarkerDrag;
    private OnCameraIdleListener onCameraIdle;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, "m" + nextId++, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, "pl" + nextId++, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, "pg" + nextId++, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(camera);
        // The idle listener runs at once, inside this call; the Maps SDK reports idle later, once
        // the camera has stopped moving.
        if (onCameraIdle != null)
            onCameraIdle.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        // The callback finishes at once with no animation and is never cancelled, unlike the Maps
        // SDK.
        if (callback != null)
            callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only stored; the Maps SDK throws SecurityException here when location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDrag = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    /**
     * Polyline taps are never reported because the listener is dropped, unlike the Maps SDK, which
     * calls it on a tap of a clickable polyline.
     */
    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
    }

    /**
     * The polygon listener is dropped too, so clickable polygons report no taps, unlike the Maps
     * SDK.
     */
    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
    }

    /** A long press on the map at point. */
    public void longClick(LatLng point) {
        if (onMapLongClick != null)
            onMapLongClick.onMapLongClick(point);
    }

    /** A tap on the map at point. */
    public void click(LatLng point) {
        if (onMapClick != null)
            onMapClick.onMapClick(point);
    }

    /** A tap on a marker; unless the listener takes it, its info window opens. */
    public void clickMarker(Marker marker) {
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker))
            marker.showInfoWindow();
    }

    /** A draggable marker dragged to point. */
    public void dragMarker(Marker marker, LatLng point) {
        if (!marker.isDraggable())
            return;
        if (onMarkerDrag != null)
            onMarkerDrag.onMarkerDragStart(marker);
        marker.setPosition(point);
        if (onMarkerDrag != null) {
            onMarkerDrag.onMarkerDrag(marker);
            onMarkerDrag.onMarkerDragEnd(marker);
        }
    }
}
