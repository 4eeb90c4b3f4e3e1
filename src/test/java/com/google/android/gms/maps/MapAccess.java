package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/** Test access to the stand-in map: what it shows, and a user's taps on it. */
public final class MapAccess {

    private MapAccess() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    /** The marker shown at the point, or null. */
    public static Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.markers) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) {
                return marker;
            }
        }
        return null;
    }

    public static boolean tap(GoogleMap map, Marker marker) {
        return map.onMarkerClickListener.onMarkerClick(marker);
    }
}
