// Stand-in for HockeySDK's MetricsManager. HockeyApp's servers are gone, so this only logs the
// call and sends no metrics.
package net.hockeyapp.android.metrics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MetricsManager {

    public static void register(Context context, Application application) {
        Log.d("HockeyApp", "MetricsManager.register (no metrics are sent)");
    }
}
