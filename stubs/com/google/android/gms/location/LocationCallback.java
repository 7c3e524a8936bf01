// Stand-in for Google Play services' LocationCallback: receives the fixes FusedLocationProviderClient
// gets from the platform's GPS provider.
package com.google.android.gms.location;

public class LocationCallback {

    // The platform listener registered for this callback, so it can be removed again.
    android.location.LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
