package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (see MapView): the map's buttons, kept as set. */
public final class UiSettings {
    public boolean myLocationButtonEnabled;
    public boolean zoomControlsEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
