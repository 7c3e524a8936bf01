/*
 * Pairs the MarkerOptions that a map marker was built from with the Marker itself, so callers can
 * read both; the constructor sets each field once.
 */
package com.gartalin.app.tectotrak.map;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {
    private MarkerOptions markerOptions;
    private Marker marker;
    public MarkerOptions getMarkerOptions() { return markerOptions; }
    public Marker getMarker() {
        return marker;
    }

    public MapMarker(MarkerOptions markerOptions, Marker marker) {
        this.markerOptions = markerOptions;
        this.marker = marker;
    }
}
