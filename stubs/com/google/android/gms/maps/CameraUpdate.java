// Stand-in for Google Play services' CameraUpdate: a change of the camera, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this update, from the current one and the map surface's size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
