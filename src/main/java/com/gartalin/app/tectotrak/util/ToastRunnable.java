package com.gartalin.app.tectotrak.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when run; for posting a toast to the main thread from elsewhere.
 */
public class ToastRunnable implements Runnable {
    private final Context context;
    private final int stringResId;
    private final int duration;

    public ToastRunnable(Context context, int stringResId, int duration) {
        this.context = context;
        this.stringResId = stringResId;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(context, stringResId, duration).show();
    }
}
