/*
 * Stores one integer color per area and track pair in a private SharedPreferences file, using a
 * new IntPreference wrapper on each call; a static accessor hands out one shared instance.
 */
package com.gartalin.app.tectotrak.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartalin.app.tectotrak.data.prefs.IntPreference;

import timber.log.Timber;

public class TrackColorDatabase {
    private final SharedPreferences prefs;
    private static TrackColorDatabase instance;

    public TrackColorDatabase(Context context) {
        prefs = context.getSharedPreferences("TrackColorDb", Context.MODE_PRIVATE);
    }

    /**
     * The key is area, then '+', then track, so area 3 and track 42 give 3+42; a missing key reads
     * as -1.
     */
    private IntPreference get(int area, long track) {
        return new IntPreference(prefs, area + "+" + track, -1);
    }

    /**
     * A color stored as -1 also reads as absent.
     */
    public boolean has(int area, long track) {
        return get(area, track).get() != -1;
    }

    public int getColor(int area, long track) {
        return get(area, track).get();
    }

    public void setColor(int area, long track, int color){
        Timber.d("Setting color '%s' to Area+Track '%s+%s'", color, area, track);
        get(area, track).set(color);
    }

    /**
     * The first caller's context is the one kept for every later call.
     */
    public static TrackColorDatabase get(Context context) {
        if (instance == null) instance = new TrackColorDatabase(context);
        return instance;
    }
}
