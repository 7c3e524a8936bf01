package com.gartalin.app.tectotrak.data.prefs;

import android.content.SharedPreferences;

/**
 * An int kept under one key of the given SharedPreferences, with a default for when it is absent.
 */
public class IntPreference {
    private final SharedPreferences prefs;
    private final String key;
    private final int defaultValue;

    public IntPreference(SharedPreferences prefs, String key, int defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get() {
        return prefs.getInt(key, defaultValue);
    }

    public void set(int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
