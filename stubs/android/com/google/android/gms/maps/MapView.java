package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' MapView (play-services-maps), which needs Google Play services on the
 * device: it draws nothing, hands its map to getMapAsync once created, and keeps what the screen
 * puts on the map (markers, camera position) for the screen's own code and for tests to read.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private boolean created;
    private OnMapReadyCallback pending;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) post(() -> callback.onMapReady(map)); else pending = callback;
    }

    public void onCreate(Bundle state) {
        created = true;
        if (pending != null) getMapAsync(pending);
        pending = null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle state) {
    }
}
