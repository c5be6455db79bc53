package z5;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/** The markers the map screen has put on its map, and the one last restyled. */
public class MarkerManager {
    /**
     * One instance for the whole process, created when the class loads.
     */
    private static final MarkerManager instance = new MarkerManager();
    private final List<Marker> markers = new ArrayList<>();
    private GoogleMap map;
    private Marker updated;

    public static MarkerManager getInstance() {
        return instance;
    }

    public void addMarker(Marker marker, GoogleMap map) {
        // The map kept is the one passed with the latest marker.
        this.map = map;
        markers.add(marker);
    }

    public void updateMarker(Marker marker) {
        updated = marker;
    }

    public Marker getUpdatedMarker() {
        return updated;
    }

    public List<Marker> getMarkers() {
        // This returns the live list, not a copy.
        return markers;
    }

    /** Forgets the markers once the map is cleared for a new set. */
    public void reset() {
        // The markers are forgotten only when the map is known and already has no markers; updated
        // is always cleared.
        if (map != null && map.getMarkers().isEmpty()) markers.clear();
        updated = null;
    }
}
