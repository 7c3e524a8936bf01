/*
 * Callback that hands over a GoogleMap once it is ready.
 */
package com.gartalin.app.tectotrak.event;

import com.google.android.gms.maps.GoogleMap;

public interface MapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
