package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Stand-in for Google Maps' Projection (see MapView): the region a 256-pixel tile world shows in the view. */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng center = map.getCameraPosition();
        // Degrees per pixel at the zoom: 360 / (256 * 2^zoom); the view's size, at least 1 pixel.
        double perPixel = 360.0 / (256 * Math.pow(2, map.getZoom()));
        // Latitude is scaled the same as longitude here, unlike Google Maps' Mercator projection.
        double halfWidth = Math.max(1, map.view.getWidth()) * perPixel / 2;
        double halfHeight = Math.max(1, map.view.getHeight()) * perPixel / 2;
        return new VisibleRegion(new LatLngBounds(new LatLng(center.latitude - halfHeight, center.longitude - halfWidth),
                new LatLng(center.latitude + halfHeight, center.longitude + halfWidth)));
    }
}
