/*
 * Runs as the process-wide Application object: onCreate stores the instance in sInstance and
 * starts ConnectionService and LocationService, as foreground services from API 26 on. Other code
 * reaches it through getInstance or get(Context) and reads the current position through
 * getLatitude and getLongitude, which delegate to locationService. It also holds a selected map
 * cluster and that cluster's findings for other code to set and read. isBetterLocation ranks two
 * fixes by age, accuracy and provider, and the GoogleApiClient callbacks have empty bodies.
 */
package com.gartalin.app.tectotrak;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.maps.android.clustering.Cluster;
import com.gartalin.app.tectotrak.global.ConnectionService;
import com.gartalin.app.tectotrak.global.LocationService;
import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.ArrayList;

public class MyApplication extends Application implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Assigned in onCreate, so getInstance returns null until the Application has been created.
	 */
	public static MyApplication sInstance;

	/**
	 * Neither service field is assigned in this class, yet setLocation, getLatitude, getLongitude
	 * and stopService all dereference them, so they must be set before those calls.
	 */
	public ConnectionService mService;
	public LocationService locationService;

	/**
	 * The getters return the stored cluster and list references exactly as they were set, with no
	 * copying.
	 */
	Cluster<FindingClass> selectedCluster;
	ArrayList<FindingClass> selectedClusterFindings;

	public Cluster<FindingClass> getSelectedCluster() {
		return selectedCluster;
	}

	public void setSelectedCluster(Cluster<FindingClass> selectedCluster) {
		this.selectedCluster = selectedCluster;
	}

	public ArrayList<FindingClass> getSelectedClusterFindings() {
		return selectedClusterFindings;
	}

	public void setSelectedClusterFindings(
			ArrayList<FindingClass> selectedClusterFindings) {
		this.selectedClusterFindings = selectedClusterFindings;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Toast.makeText(mService, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		};
		MultiDex.install(this);
		startService();
	}



	public static MyApplication getInstance() {
		return sInstance;
	}

	public static MyApplication get(Context context) {
		return (MyApplication) context.getApplicationContext();
	}

	public void setLocation(Location mLocation) {
		locationService.mLocation = mLocation;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	/**
	 * Returns 0 when LocationService has no fix, so a result of 0 looks the same as a real
	 * coordinate on the equator or prime meridian.
	 */
	public double getLatitude() {
		if (locationService.getLocation() == null)
			return 0;
		else
			return locationService.getLocation().getLatitude();
	}

	public double getLongitude() {
		if (locationService.getLocation() == null)
			return 0;
		else
			return locationService.getLocation().getLongitude();
	}

	public void startService()
	{
		// From API 26 an app may not start plain background services this way, so both are started
		// as foreground services, and each must then call startForeground itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(this, ConnectionService.class));
			startForegroundService(new Intent(this, LocationService.class));
		} else {
			startService(new Intent(this, ConnectionService.class));
			startService(new Intent(this, LocationService.class));
		}
	}

	public void stopService()
	{
		try {
			mService.stopForeground(true);
			mService.stopSelf();
			locationService.stopForeground(true);
			locationService.stopSelf();
		} catch (Exception e) {}

	}

	/**
	 * Thresholds are 30 s for age and 50 m for accuracy. For example, a new fix 45 s newer and 20
	 * m less accurate passes the first test and wins, while a fix 40 s older loses at once
	 * whatever its accuracy.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}
		// The check uses &&, so if the current best has latitude 0 or longitude 0 all comparisons
		// are skipped and the else branch returns true.
		if (currentBestLocation.getLatitude() != 0 && currentBestLocation.getLongitude() != 0) {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > 30000L;
			boolean isSignificantlyOlder = timeDelta < -30000L;
			boolean isNewer = timeDelta > 0;

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 50;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

			// If it's been more than 30 seconds since the current location,
			// use the new location unless it is much less accurate
			if (isSignificantlyNewer && !isSignificantlyLessAccurate) {
				return true;
				// If the new location is more than 30 seconds older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				return false;
			}

			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				return true;
			} else if (isNewer && !isLessAccurate) {
				return true;
			} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				return true;
			}
			return false;
		} else
			return true;
	}
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
