// Stand-in for Google Play services' Polyline: a line drawn on the map through its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> shownOn;
    private final List<LatLng> points;
    private final boolean clickable;
    private int color;
    private float zIndex;

    /** A polyline made from options, shown in the given collection of the map until it is removed. */
    public Polyline(PolylineOptions options, Collection<Polyline> shownOn) {
        this.shownOn = shownOn;
        points = new ArrayList<>(options.points);
        clickable = options.clickable;
        color = options.color;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
