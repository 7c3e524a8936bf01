// Stand-in for Google Play services' LocationSettingsResponse: the result of a met settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
