package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.util.ReflectionHelpers;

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

    /** The points of each polyline shown in the colour, in the order they were drawn. */
    public static List<List<LatLng>> polylines(GoogleMap map, int color) {
        List<List<LatLng>> lines = new ArrayList<>();
        for (Polyline polyline : map.polylines) {
            if (ReflectionHelpers.<Integer>getField(polyline, "color") == color) {
                lines.add(ReflectionHelpers.getField(polyline, "points"));
            }
        }
        return lines;
    }

    public static boolean tap(GoogleMap map, Marker marker) {
        return map.onMarkerClickListener.onMarkerClick(marker);
    }
}
