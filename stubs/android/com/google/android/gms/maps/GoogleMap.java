package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (see MapView): keeps the markers added and the camera; a
 * camera move tells the move and idle listeners (those set by then) once the main thread is
 * free again, as a finished move does on a device.
 */
public final class GoogleMap {
    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }

    public interface OnMyLocationClickListener { void onMyLocationClick(Location location); }

    final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng camera = new LatLng(0, 0);
    private float zoom = 2;
    private float minZoom = 2;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    public boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.target;
        // Only the minimum zoom is applied here; Google Maps also caps the zoom at a maximum.
        if (update.zoom >= 0) zoom = Math.max(minZoom, update.zoom);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveListener != null) moveListener.onCameraMove();
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    public LatLng getCameraPosition() {
        return camera;
    }

    public float getZoom() {
        return zoom;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order added. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** A tap on the marker: the listener's answer, false when none is set. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The listener is dropped here, while Google Maps calls it when the my-location button is
     * tapped.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    /**
     * The listener is dropped here, while Google Maps calls it when the my-location dot is tapped.
     */
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
    }
}
