// Stand-in for HockeySDK's UpdateManager. HockeyApp's servers are gone, so this only logs the calls
// and checks for no updates.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {

    public static void register(Activity activity) {
        Log.d("HockeyApp", "UpdateManager.register (no update check is made)");
    }

    public static void unregister() {
        Log.d("HockeyApp", "UpdateManager.unregister");
    }
}
