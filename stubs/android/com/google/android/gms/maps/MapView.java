package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' MapView (play-services-maps), which needs Google Play services on the
 * device: it draws nothing, hands its map to getMapAsync once created and laid out, and keeps what the screen
 * puts on the map (markers, camera position) for the screen's own code and for tests to read.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private boolean created;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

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
        waiting.add(callback);
        deliver();
    }

    public void onCreate(Bundle state) {
        created = true;
        deliver();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        deliver();
    }

    /** The map goes to those waiting once the view is created and has its size. */
    private void deliver() {
        if (!created || getWidth() == 0) return;
        for (OnMapReadyCallback callback : waiting) post(() -> callback.onMapReady(map));
        waiting.clear();
    }

    /**
     * These lifecycle calls do nothing here, while the real MapView needs them forwarded from its
     * host.
     */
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
