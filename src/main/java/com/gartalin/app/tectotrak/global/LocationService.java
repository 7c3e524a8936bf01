/*
 * Tracks the device position with the fused location provider and passes each fix to a Maps
 * LocationSource listener and an optional LocationUpdateListener. onCreate registers the service
 * in the application object, goes foreground on Android 8.0 and later, and connects a
 * GoogleApiClient whose callbacks are empty. Updates begin only when addLocationUpdates runs: it
 * checks permission, builds a request from the stored refreshOption, verifies device settings,
 * then subscribes mLocationCallback. Each result stores its first location in mLocation and goes
 * through updateUserLocation; removeLocationUpdates and onDestroy stop delivery.
 */
package com.gartalin.app.tectotrak.global;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gartalin.app.tectotrak.MyApplication;
import com.gartalin.app.tectotrak.R;

public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, LocationSource {

    public GoogleApiClient mGoogleApiClient;
    MyApplication app;

    public  FusedLocationProviderClient locationClient;
    /**
     * This is the latest fix from mLocationCallback. It is stored before updateUserLocation
     * filters it, so a fix at 0,0 still ends up here and is returned by getLocation and activate.
     */
    public Location mLocation;
    /**
     * Set from outside this class. It gets the stored fix with a null exception on each accepted
     * update, or the stored fix and the exception when the settings check fails.
     */
    public LocationUpdateListener locationUpdateListener;

    @Override
    public void onCreate() {
        super.onCreate();

        app = (MyApplication) getApplication();
        app.locationService = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel serviceChannel = new NotificationChannel("locationServiceChannelTectOTrak", "TectOTrak Location Service Channel", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);

            Notification notification = new NotificationCompat.Builder(this, "locationServiceChannelTectOTrak")
                    .setSmallIcon(R.drawable.launcher)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1920, notification);
        }

        // Built and connected only for its callbacks, which do nothing; fixes arrive through
        // locationClient instead.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Returns the latest fix, or null until one arrives.
     */
    public Location getLocation(){
        if(mLocation == null)
            return null;
        else
            return mLocation;
    }

    public void removeLocationUpdates(){

        // Setting locationClient to null also stops a pending settings success from subscribing.
        // If no updates were ever added, locationClient is null, and the resulting
        // NullPointerException is caught and ignored.
        try {

            locationClient.removeLocationUpdates(mLocationCallback);
            locationClient = null;
        }
        catch (Exception e){

        }
    }

    private LocationCallback mLocationCallback = new LocationCallback(){

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                if(locationResult.getLocations().size() > 0){
                    mLocation = locationResult.getLocations().get(0);
                    updateUserLocation(mLocation);
                }
            }
        }
    };

    public void addLocationUpdates(){

        try {

            // Without either location permission the method does nothing, and locationClient stays
            // as it was.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            }
            else {


                locationClient = LocationServices.getFusedLocationProviderClient(this);
                // The last known location is requested, but its result is discarded.
                locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {}

                });

                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Asks for high-accuracy updates every 5000 ms.
                locationRequest.setInterval(5000);

                SharedPreferences prefs = getSharedPreferences("prefs",Context.MODE_PRIVATE);
                // A refreshOption of 1, 2 or 3 sets a minimum movement of 5, 10 or 15 m between
                // updates. Any other stored value sets no minimum, and a missing key gives 11 m.
                if(prefs.contains("refreshOption")){
                    int option = prefs.getInt("refreshOption",0);
                    Log.d("ttt", "MY APPLICATION OPTION" + option);
                    switch (option){
                        case 1:
                            locationRequest.setSmallestDisplacement(5.00f);
                            break;
                        case 2:
                            locationRequest.setSmallestDisplacement(10.00f);
                            break;
                        case 3:
                            locationRequest.setSmallestDisplacement(15.00f);
                            break;
                    }
                }

                else {
                    Log.d("ttt", " no option selected");
                    locationRequest.setSmallestDisplacement(11.00f);
                }

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

                // The check runs asynchronously, and updates are requested only from its success
                // listener.
                Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build());

                task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        // Permission is checked again because this listener runs later than the
                        // first check.
                        if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Updates were removed while the check was pending.
                        if (locationClient == null)
                            return;
                        // With a null Looper, callbacks arrive on this thread's looper, which is
                        // the main thread where Task listeners run by default.
                        locationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Reports the failure along with whatever fix is stored, which may still
                        // be null.
                        if(locationUpdateListener != null)
                            locationUpdateListener.onLocationChange(mLocation, e);

                        Log.v("ttt","exxx "+e.getLocalizedMessage());
                    }
                });
            }
        }
        catch (Exception e){
            Log.v("ttt","exxxx "+e.getLocalizedMessage());

            // After any exception the API client is asked to connect again; a failure there is
            // only logged.
            try {
                mGoogleApiClient.connect();
            }catch (Exception e1){

                Log.v("ttt","exxxxx "+e.getLocalizedMessage());
            }

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; other code reaches it through
        // app.locationService.
        return null;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    public void updateUserLocation(Location location) {

        if(location == null)
            return;

        // A fix at exactly 0 latitude and 0 longitude reaches neither listener.
        if((location.getLongitude() == 0 && location.getLatitude() == 0))
            return;


        if (mListener != null && location != null) {

            mListener.onLocationChanged(location);
        }


        if (locationUpdateListener != null){
            // This passes mLocation, not the location argument, so a fix arriving through
            // onLocationChanged is reported here as the previously stored value.
            locationUpdateListener.onLocationChange(mLocation,null);
        }

    }

    private OnLocationChangedListener mListener;

    /**
     * Feeds the same filter as the fused callback but leaves mLocation unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateUserLocation(location);
    }

    /**
     * Pushes the stored location at once, bypassing the filter, once a fix has arrived.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Only one map listener is kept, so a later call replaces the earlier one.
        mListener = onLocationChangedListener;

        if (mLocation != null)  mListener.onLocationChanged(mLocation);
    }

    @Override
    public void deactivate() {
    }
}
