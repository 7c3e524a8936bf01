/*
 * Callback with no arguments, invoked when access is granted.
 */
package com.gartalin.app.tectotrak.event;

public interface PermissionCallback {
    void hasAccess();
}
