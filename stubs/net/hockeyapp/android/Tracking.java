// Stand-in for HockeySDK's Tracking. HockeyApp's servers are gone, so this only logs the calls
// and records no usage time.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class Tracking {

    public static void startUsage(Activity activity) {
        Log.d("HockeyApp", "Tracking.startUsage " + activity.getClass().getSimpleName());
    }

    public static void stopUsage(Activity activity) {
        Log.d("HockeyApp", "Tracking.stopUsage " + activity.getClass().getSimpleName());
    }
}
