/*
 * Runs as a service that keeps the CPU awake with a partial wake lock for its whole life. On
 * Android 8.0 and later it also runs in the foreground behind an empty notification. On creation
 * it stores itself in the application object's mService field, and bound clients get the same
 * instance through the binder.
 */
package com.gartalin.app.tectotrak.global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.gartalin.app.tectotrak.MyApplication;
import com.gartalin.app.tectotrak.R;

public class ConnectionService extends Service {

    private final IBinder mBinder = new ConnectionServiceBinder();

    private MyApplication app;
    private PowerManager.WakeLock wl;


    private WindowManager mWindowManager;


    @Override
    public void onCreate() {
        super.onCreate();

        app = (MyApplication) getApplication();
        app.mService = this;

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Acquired with no timeout and released only in onDestroy, so the CPU stays on for as long
        // as the service lives.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TectOTrak:partialappwake");
        wl.acquire();

        // From API 26, a notification channel must exist before a notification using it is posted;
        // startForeground then ties the service to notification id 1919.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel serviceChannel = new NotificationChannel("serviceChannelTectOTrak", "TectOTrak Service Channel", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);

            Notification notification = new NotificationCompat.Builder(this, "serviceChannelTectOTrak")
                    .setSmallIcon(R.drawable.launcher)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1919, notification);

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        wl.release();

    }


    public void updateLocationOfDriver() {


    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, delivering a null intent.
        return START_STICKY;
    }

    public class ConnectionServiceBinder extends Binder {
        /**
         * Returns the running outer instance itself rather than a proxy, since binding stays in
         * the same process.
         */
        public ConnectionService getService() {

            return ConnectionService.this;
        }

    }
}
