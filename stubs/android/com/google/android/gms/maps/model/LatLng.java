package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' LatLng (see com.google.android.gms.maps.MapView). */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Not clamped or wrapped, unlike Google Maps.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
