/*
 * Manages the trial period. A background HandlerThread created in the constructor runs the
 * database work in posting order. getTrialInfo reads the stored record on that thread and hands it
 * to a callback. The notice dialog's OK button starts a 28-day trial by filling the TrialInfo
 * singleton and inserting it on the same thread. Expiry and start are judged from a TrialInfo's
 * end time and duration, and releaseResources is what stops the thread.
 */
package com.gartalin.app.tectotrak.trial.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.trial.TrialInfo;
import com.gartalin.app.tectotrak.util.Flavor;
import com.gartalin.app.tectotrak.util.Intents;

import java.util.concurrent.TimeUnit;

public class TrialUtil {
    public interface DatabaseAccessCallback{
        public void onDataReturn(TrialInfo tI);
    }

    private HandlerThread handlerThread;
    private Handler handlerThreadHandler;

    private PADatabaseAdapter paDatabaseAdapter;

    public TrialUtil(PADatabaseAdapter paDatabaseAdapter){
        this.handlerThread = new HandlerThread("database_access_thread");
        this.handlerThread.start();
        this.handlerThreadHandler = new Handler(this.handlerThread.getLooper());
        this.paDatabaseAdapter = paDatabaseAdapter;
    }

    public boolean isTrialVersion(){
        return Flavor.isTrial();
    }

    public boolean hasTrialStarted(TrialInfo tI){
        return tI.getDuration() > 0;
    }

    public void getTrialInfo(DatabaseAccessCallback callback){
        // The callback runs on the database thread, between open and close, so any UI work in it
        // must be moved to the main thread by the caller.
        Runnable dbThread = () -> {
            this.paDatabaseAdapter.open();
            callback.onDataReturn(this.paDatabaseAdapter.getTrialInfo());
            this.paDatabaseAdapter.close();
        };
        this.handlerThreadHandler.post(dbThread);

    }

    /**
     * Checks if the trial is active
     * @return true if the trial has expired. false if it is still on/ not expired.
     */
    public boolean hasTrialEnded(TrialInfo tI) {
        long endDate = tI.getEndDate();
        // An end time of zero means none was recorded, so a trial that never started is not
        // treated as ended.
        if (endDate <= 0){
            return false;
        }
        // The trial has ended once the current epoch milliseconds pass the stored end, which the
        // notice dialog sets to start plus 28 days.
        return System.currentTimeMillis() > endDate;
    }
    /**
     * Creates the default notification given if the trial has ended
     */
    public Dialog createTrialEndedDialog(Context context){
        MaterialDialog.Builder mdBuilder = new MaterialDialog.Builder(context)
                .title(R.string.trial_ended_notice_title)
                .content(R.string.trial_ended_notice_content)
                .positiveText(R.string.trial_active_notice_negative_response_text)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Opens the store listing for this app's package.
                        context.startActivity(Intents.makePlayStoreLink("com.gartalin.app.tectotrak"));
                    }
                })
                .negativeText(android.R.string.ok)
                .cancelable(true);
        return mdBuilder.build();
    }

    public Dialog createTrialNoticeDialog(Context context, Runnable onPositiveClickRunnable){
        MaterialDialog.Builder mdBuilder = new MaterialDialog.Builder(context)
                .customView(R.layout.layout_trial_notice_custom_dialog,false)
                .neutralText(R.string.trial_active_notice_negative_response_text)
                .positiveText(android.R.string.ok)
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onNeutral(MaterialDialog dialog){
                        context.startActivity(Intents.makePlayStoreLink("com.gartalin.app.tectotrak"));
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog){
                        // The record is written on the database thread, while
                        // onPositiveClickRunnable runs at once on the clicking thread, so it may
                        // run before the insert completes.
                        Runnable dbThread = () -> {
                            long timeNow = System.currentTimeMillis();
                            // TimeUnit.DAYS.toMillis(28) is 28 × 86,400,000 = 2,419,200,000 ms
                            // after now.
                            long endDate = timeNow + TimeUnit.DAYS.toMillis(28);
                            TrialInfo tI = TrialInfo.getInstance();
                            tI.setDuration(28);
                            tI.setStartDate(timeNow);
                            tI.setEndDate(endDate);
                            paDatabaseAdapter.open();
                            paDatabaseAdapter.insertTrialInfo(tI);
                            paDatabaseAdapter.close();
                        };
                        handlerThreadHandler.post(dbThread);
                        onPositiveClickRunnable.run();
                    }
                })
                .cancelable(true);
        return mdBuilder.build();
    }

    public void releaseResources(){
        // Quitting discards runnables still queued, and later posts to the handler are not run.
        this.handlerThread.quit();
    }
}
