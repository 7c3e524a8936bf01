/*
 * Receives location fixes; the exception is null except when the settings check fails.
 */
package com.gartalin.app.tectotrak.global;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationChange(Location location, Exception e);
}
