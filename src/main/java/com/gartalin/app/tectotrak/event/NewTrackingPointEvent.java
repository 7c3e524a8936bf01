/*
 * Event carrying one Location; its toString shows the location, or null if there is none.
 */
package com.gartalin.app.tectotrak.event;

import android.location.Location;

public class NewTrackingPointEvent {
    private final Location location;

    public NewTrackingPointEvent(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location + "";
    }
}
