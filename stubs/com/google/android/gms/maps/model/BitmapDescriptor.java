// Stand-in for Google Play services' BitmapDescriptor: a marker icon, kept as a bitmap, a drawable resource id or a
// default-marker hue; the stand-in map draws nothing, so it is only held.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
