// Stand-in for HockeySDK's CrashManager. HockeyApp's servers are gone, so this only logs the call
// and sends nothing anywhere.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

    public static void register(Context context) {
        Log.d("HockeyApp", "CrashManager.register (no crash reports are sent)");
    }
}
