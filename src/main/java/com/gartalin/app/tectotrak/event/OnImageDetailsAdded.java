/*
 * Callback that reports either cancellation or an entered name and description.
 */
package com.gartalin.app.tectotrak.event;

public interface OnImageDetailsAdded {
    void cancel();
    void done(String name, String desc);
}
