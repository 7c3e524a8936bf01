/*
 * Main menu screen that sends the user to findings, searches, gallery or camera, about, settings
 * and data tools, and that starts and stops app-wide location updates. Taps arrive through the
 * generated injector. Most search and camera paths first pass through checkReqPermissions, which
 * runs a callback once every listed permission is held. New and resumed searches are also gated by
 * trial state loaded in onCreate. Backup, restore and KML export work on the app's SQLite
 * database, and export runs on a worker thread that reports back to the UI thread. The background
 * colour is kept as a click counter in the "prefs" store and reapplied on create and resume.
 */
package com.gartalin.app.tectotrak;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.isseiaoki.simplecropview.CropImageView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.gartalin.app.tectotrak.coordinatesystem.CoordinateSystem;
import com.gartalin.app.tectotrak.event.OnImageDetailsAdded;
import com.gartalin.app.tectotrak.event.PermissionCallback;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.image_cropping.CropImageActivity;
import com.gartalin.app.tectotrak.map.KMLExporter;
import com.gartalin.app.tectotrak.models.AreaClass;
import com.gartalin.app.tectotrak.trial.TrialInfo;
import com.gartalin.app.tectotrak.trial.util.TrialUtil;
import com.gartalin.app.tectotrak.util.DirectoryUtils;
import com.gartalin.app.tectotrak.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

public class MainMenuActivity extends AppCompatActivity implements ImageChooserListener {

    /**
     * Root layout whose background setBackground and resumeBackground swap; it must be assigned in
     * onCreate before resumeBackground first runs.
     */
    private RelativeLayout rlMain = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the delayed hide in exportKML, run on the UI thread.
     */
    private Handler uiHandler = new Handler();
    private CoordinateSystem coordinateSystem;
    private Vibrator vibe;
    /**
     * Filled by the callback given to TrialUtil.getTrialInfo in onCreate and read by the search
     * buttons; it stays null until that callback has run.
     */
    private TrialInfo trialInfo;
    private TrialUtil trialUtil;

    private SharedPreferences prefs;
    /**
     * Request code for the permission batch asked for by checkReqPermissions;
     * onRequestPermissionsResult matches on it to start location updates.
     */
    private static final int MY_PERMISSIONS_REQUEST_SEARCH = 110;
    /**
     * Request code that onRequestPermissionsResult answers by opening FlashLightActivity on grant.
     */
    private static final int MY_PERMISSIONS_REQUEST_FLASHLIGHT = 111;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.inject and every findViewById below, or the
        // views are not found and the injector throws.
        setContentView(R.layout.main_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The same call runs again in onDestroy, so this screen starts and ends with the same
        // directory cleanup.
        DirectoryUtils.deleteBichooser(this);
        // A builder with nothing enabled replaces the process-wide StrictMode VM policy with one
        // that checks nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        ButterKnife.inject(this);

        rlMain = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        ImageView imgLogo = (ImageView) findViewById(R.id.relativeLayout1);
        coordinateSystem = CoordinateSystem.getInstance();
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        TextView versionLabel = findViewById(R.id.label_version);
        // Fills the label with the build's version name through a format string resource; the
        // injector also makes this label the About button.
        versionLabel.setText(
                getString(R.string.activity_main_menu_version_label_text, BuildConfig.VERSION_NAME)
        );
        // Black shadow with radius 8, offset 3 to the right and 5 down.
        versionLabel.setShadowLayer(8, 3, 5, Color.BLACK);

        // Creating TrialUtil Instance
        trialUtil = new TrialUtil(new PADatabaseAdapter(this));
        // The lambda stores the loaded trial state in the field, where the search buttons read it
        // through hasTrialStarted and hasTrialEnded.
        trialUtil.getTrialInfo(trialInfo -> this.trialInfo = trialInfo);

        checkForUpdates();
        // Uses rlMain, so it must follow the assignment above; onResume repeats it on each return
        // to this screen.
        resumeBackground();

        // A long press on the logo steps to the next background; returning false leaves the press
        // unconsumed.
        imgLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setBackground();
                return false;
            }
        });

        // Location updates start here only when every permission is already held; otherwise they
        // start from onRequestPermissionsResult after the user grants them.
        checkReqPermissions(new PermissionCallback() {
            @Override
            public void hasAccess() {
                MyApplication myApp = (MyApplication)MainMenuActivity.this.getApplication();
                myApp.locationService.addLocationUpdates();
            }
        });
    }

    /**
     * Runs cb at once when all seven checked permissions are held, or below Lollipop, where no
     * check is made. Otherwise it shows a disclosure dialog whose OK button requests ten
     * permissions under MY_PERMISSIONS_REQUEST_SEARCH. cb is not kept, so after a grant
     * onRequestPermissionsResult only starts location updates, and the caller's action needs
     * another tap.
     */
    private void checkReqPermissions (PermissionCallback cb){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                cb.hasAccess();
            }
            else {
                // Permissions haven't been granted yet, show the disclosure and request them
                new MaterialDialog.Builder(this)
                        .title(R.string.title_location_disclosure)
                        .content(R.string.content_location_disclosure)
                        .positiveText(android.R.string.ok)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Only the OK button reaches this request; dismissing the
                                // cancelable dialog asks for nothing and leaves cb unrun.
                                ActivityCompat.requestPermissions(MainMenuActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                                                , Manifest.permission.ACCESS_COARSE_LOCATION
                                                , Manifest.permission.INTERNET
                                                , Manifest.permission.ACCESS_NETWORK_STATE
                                                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                , Manifest.permission.WAKE_LOCK
                                                , Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
                                                , Manifest.permission.VIBRATE
                                                , Manifest.permission.CAMERA
                                                , Manifest.permission.READ_EXTERNAL_STORAGE
                                        },
                                        MY_PERMISSIONS_REQUEST_SEARCH);
                            }
                        })
                        .cancelable(true)
                        .build()
                        .show();

            }
        }
        else{
            // Below Lollipop the permissions are treated as granted.
            cb.hasAccess();
        }
    }

    // Handle the result of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only grantResults[0] is tested. For the search batch that is ACCESS_FINE_LOCATION, the
        // first entry of the requested array, so location updates start whenever fine location is
        // granted, whatever the other entries return.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SEARCH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    MyApplication myApp = (MyApplication)MainMenuActivity.this.getApplication();
                    myApp.locationService.addLocationUpdates();

                    Toast.makeText(this, "Permission is Granted", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(this, "You have not permitted the access. The app may not be work properly.", Toast.LENGTH_LONG).show();
                }
                break;

            }
            // On grant, opens FlashLightActivity; on refusal, only a toast is shown.
            case MY_PERMISSIONS_REQUEST_FLASHLIGHT:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission is Granted", Toast.LENGTH_LONG).show();
                    Intent intentFlashlight = new Intent(this, FlashLightActivity.class);
                    startActivity(intentFlashlight);

                } else {
                    Toast.makeText(this, "You have not permitted the access. Flashlight will not work.", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * A 30 ms vibration as tap feedback, then opens the Findings screen; this path makes no
     * permission check.
     */
    void onFindingsClick() {
        vibe.vibrate(30);
        Intent intentFindings = new Intent(this, Findings.class);
        startActivity(intentFindings);
    }

    /**
     * After the permission check, offers Gallery at index 0 or Camera at index 1. Camera builds a
     * new ImageChooserManager of type 294 and launches it. Its result comes back through
     * onActivityResult, which accepts 294, and then reaches onImageChosen or onError on this
     * listener.
     */
    void onCameraClick() {
        checkReqPermissions(new PermissionCallback() {
            @Override
            public void hasAccess() {

                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(MainMenuActivity.this);
                String[] options = {"Gallery", "Camera"};
                builder.setTitle("Select an option");
                // -1 preselects no item, so the first tap both picks an option and closes the
                // dialog.
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                Intent intent_GalleryActivity = new Intent(MainMenuActivity.this, GalleryActivity.class);
                                startActivity(intent_GalleryActivity);
                                break;
                            case 1:
                                shouldSelectCamera = false;
                                imageChooserManager = new ImageChooserManager(MainMenuActivity.this,
                                        294, false);
                                imageChooserManager.setImageChooserListener(MainMenuActivity.this);
                                try {
                                    // Any exception from launching the chooser is reduced to a
                                    // generic toast.
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    Toast.makeText(MainMenuActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }


    /**
     * In a trial build, before the trial starts a notice dialog is shown and given
     * launchResumeSearch to run. Once the trial has ended only the ended dialog appears, and
     * inside the trial window the search opens directly. Full builds skip all of these checks.
     */
    void onResumeSearchClick() {
        if (trialUtil.isTrialVersion()) {
            if (!trialUtil.hasTrialStarted(trialInfo)) {
                trialUtil.createTrialNoticeDialog(this, this::launchResumeSearch).show();
                return;
            }
            if (trialUtil.hasTrialEnded(trialInfo)) {
                trialUtil.createTrialEndedDialog(this).show();
                return;
            }
            launchResumeSearch();
            return;
        }
        launchResumeSearch();
    }

    /**
     * Vibrates, then opens ResumeSearch once the permissions pass; an exception thrown on the way
     * is shown as a toast with its localized message.
     */
    private void launchResumeSearch() {
        try {
            vibe.vibrate(30);

            checkReqPermissions(new PermissionCallback() {
                @Override
                public void hasAccess() {
                    Intent intent = new Intent(MainMenuActivity.this, ResumeSearch.class);
                    startActivity(intent);
                }
            });

        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same trial gating as onResumeSearchClick, with launchNewSearch as the action.
     */
    void onNewSearchClick() {
        if (trialUtil.isTrialVersion()) {
            if (!trialUtil.hasTrialStarted(trialInfo)) {
                trialUtil.createTrialNoticeDialog(this, this::launchNewSearch).show();
                return;
            }
            if (trialUtil.hasTrialEnded(trialInfo)) {
                trialUtil.createTrialEndedDialog(this).show();
                return;
            }
            launchNewSearch();
            return;
        }
        launchNewSearch();
    }

    /**
     * Like launchResumeSearch but opens NewSearch, and nothing catches an exception from the
     * vibration or the permission check.
     */
    private void launchNewSearch() {
        vibe.vibrate(30);

        checkReqPermissions(new PermissionCallback() {
            @Override
            public void hasAccess() {
                Intent intent = new Intent(MainMenuActivity.this, NewSearch.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Reached by tapping the version label; opens the About screen.
     */
    void onInfoClick() {
        vibe.vibrate(30);
        Intent intentAbout = new Intent(this, About.class);
        startActivity(intentAbout);
    }

    /**
     * Opens SettingsActivity after the tap vibration.
     */
    void onTorchClick() {
        vibe.vibrate(30);

        Intent intentSettings = new Intent(this, SettingsActivity.class);
        startActivity(intentSettings);

    }

    /**
     * Offers Backup, Export KML and Restore as the neutral, positive and negative buttons. Each
     * button closes the dialog before starting its task, and tapping outside closes it with no
     * action.
     */
    void onSaveClick() {
        vibe.vibrate(30);

        new AlertDialogWrapper.Builder(this).setMessage(R.string.activity_main_menu_database_back_up_and_restore_message)
                .setTitle("Select an option")
                .setCancelable(true)
                .setNeutralButton("Backup",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                saveDatabase();
                            }
                        })
                .setPositiveButton("Export KML",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                exportKML();
                            }
                        })
                .setNegativeButton("Restore",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                restoreDatabase();
                            }
                        })
                .show();

    }

    /**
     * Advances the stored counter by one and picks a background from its remainder mod 7, cycling
     * bg, blue, indigo, violet, red, orange, yellow. With no saved value the first long press
     * gives 0+1=1, which is blue; a saved 6 becomes 7, and 7 % 7 = 0 gives bg.
     */
    public void setBackground() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        int icount = prefs.getInt("clicknumber", 0);
        icount = icount + 1;
        if (icount % 7 == 0) {
            rlMain.setBackgroundResource(R.drawable.bg);
        } else if (icount % 7 == 1) {
            rlMain.setBackgroundResource(R.drawable.bg_blue);
        } else if (icount % 7 == 2) {
            rlMain.setBackgroundResource(R.drawable.bg_indigo);
        } else if (icount % 7 == 3) {
            rlMain.setBackgroundResource(R.drawable.bg_violet);
        } else if (icount % 7 == 4) {
            rlMain.setBackgroundResource(R.drawable.bg_red);
        } else if (icount % 7 == 5) {
            rlMain.setBackgroundResource(R.drawable.bg_orange);
        } else if (icount % 7 == 6) {
            rlMain.setBackgroundResource(R.drawable.bg_yellow);
        }
        SharedPreferences.Editor editor = getSharedPreferences("prefs",
                MODE_PRIVATE).edit();
        editor.putInt("clicknumber", icount);
        // commit writes the value before returning, so a later resumeBackground reads the new
        // count.
        editor.commit();
    }

    /**
     * Reapplies the background chosen by setBackground, using the same counter and mapping. The
     * default of 7 makes a fresh install show bg (7 % 7 = 0); a saved 9 gives 9 % 7 = 2, which is
     * indigo.
     */
    public void resumeBackground() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        int count = prefs.getInt("clicknumber", 7);
        count = count % 7;
        if (count == 0) {
            rlMain.setBackgroundResource(R.drawable.bg);
        } else if (count == 1) {
            rlMain.setBackgroundResource(R.drawable.bg_blue);
        } else if (count == 2) {
            rlMain.setBackgroundResource(R.drawable.bg_indigo);
        } else if (count == 3) {
            rlMain.setBackgroundResource(R.drawable.bg_violet);
        } else if (count == 4) {
            rlMain.setBackgroundResource(R.drawable.bg_red);
        } else if (count == 5) {
            rlMain.setBackgroundResource(R.drawable.bg_orange);
        } else if (count == 6) {
            rlMain.setBackgroundResource(R.drawable.bg_yellow);
        }

    }

    /**
     * Writes one KML file per area from the database and shows a progress dialog whose maximum is
     * the area count. The helper stays open for the whole worker loop and is closed when it ends.
     * An empty area list closes the helper at once and returns with a toast.
     */
    private void exportKML() {
        final PADatabaseAdapter mDbHelper = new PADatabaseAdapter(this);

        mDbHelper.open();

        KMLExporter.initialize(getApplicationContext(), mDbHelper);
        final ArrayList<AreaClass> allAreas = mDbHelper.getAllAreas();
        if (allAreas.size() == 0) {
            mDbHelper.close();
            Toast.makeText(MainMenuActivity.this.getBaseContext(), "No Areas to export !", Toast.LENGTH_LONG).show();
            return;
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(MainMenuActivity.this)
                .title("Exporting KML")
                .content("Generating KML files ....")
                .progress(false, allAreas.size(), true)
                .show();
        //makes the content text small
        dialog.getContentView().setTextSize(10);
        // Export runs off the UI thread; each dialog update is posted back with runOnUiThread
        // because the dialog belongs to the UI thread.
        new Thread() {
            // Set when an area's KML file could not be written.
            boolean failed;

            @Override
            public void run() {
                // Checking isCancelled on each pass lets the user stop between areas. Files
                // already written stay, and the Done message still follows.
                for (int i = 0; i < allAreas.size() && !dialog.isCancelled(); i++) {
                    final AreaClass area = allAreas.get(i);
                    // The file name is the area name, an underscore and the id: an area named
                    // North with id 12 gives North_12.kml.
                    final String KMLName = area.name + "_" + area.id + ".kml";
                    MainMenuActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setContent("Generating KML files [Area:" + area.name + "]");
                        }
                    });
                    mDbHelper.getAllTrackingOfAnArea(area.id);
                    // A false return marks the whole run as failed, but the loop goes on with the
                    // remaining areas.
                    if (!KMLExporter.exportAreaMarkers(mDbHelper, area.id, KMLName)) {
                        failed = true;
                    }
                    MainMenuActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.incrementProgress(1);
                        }
                    });
                }
                // Closed on the worker once the loop ends or is cancelled, before the Done message
                // is posted.
                mDbHelper.close();
                MainMenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setContent("Done");
                        // The dialog is hidden 300 ms later, so "Done" is drawn first.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hide();

                                // failed is set on the worker and read here after the loop; a
                                // single failed area turns the whole result into Export failed.
                                Toast.makeText(MainMenuActivity.this.getBaseContext(), failed ? "Export failed" : "Export Successful", Toast.LENGTH_LONG).show();
                            }
                        }, 300);
                    }
                });

            }
        }.start();


    }

    /**
     * Copies the app's SQLite file into a folder on external storage in one FileChannel transfer,
     * overwriting an earlier backup of the same name. If external storage is not writable, nothing
     * happens and no message appears. Any exception, such as a database file that does not exist,
     * is shown as a toast with its text.
     */
    private void saveDatabase() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait...");
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {

                File Dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Tect O Trak/");
                // mkdirs returns false when the folder already exists; the result is not needed,
                // since the copy below throws if the folder cannot be used.
                Dir.mkdirs();

                File currentDB = getDatabasePath("application-database.sqlite");
                File backupDB = new File(Dir, "application-database.sqlite");

                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    // Copies src.size() bytes to offset 0 of the destination; try-with-resources
                    // closes both channels whether or not the copy completes.
                    dst.transferFrom(src, 0, src.size());
                }

                Toast.makeText(getBaseContext(), "Backup Successful", Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pairs with onPause: usage tracking starts here and stops there, and the crash check reruns
     * each time this screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeBackground();

        checkForCrashes();
        Tracking.startUsage(this);
    }

    private void checkForCrashes() {
        CrashManager.register(this);
    }

    @Override
    protected void onPause() {
        // The update manager registered in onCreate is released here and again in onDestroy.
        unregisterManagers();
        Tracking.stopUsage(this);
        super.onPause();
    }

    /**
     * Tears down the app-wide work started from this screen: trial resources are released, and
     * location updates and the application's service are stopped before the process ends.
     */
    @Override
    protected void onDestroy() {
        unregisterManagers();
        trialUtil.releaseResources();
        MyApplication myapp = (MyApplication)this.getApplication();
        myapp.locationService.removeLocationUpdates();
        myapp.stopService();

        DirectoryUtils.deleteBichooser(this);
        // Ends the whole process, so no other part of the app keeps running once this screen is
        // destroyed.
        System.exit(0);
        super.onDestroy();
    }

    private void checkForUpdates() {
        UpdateManager.register(this);

    }

    private void unregisterManagers() {
        UpdateManager.unregister();
    }

    /**
     * After a confirmation, overwrites the live database file with the copy in the backup folder
     * on external storage. DB_PATH is the database's directory plus a trailing slash, so adding
     * the file name gives the path getDatabasePath returns. Cancel, or tapping outside, leaves the
     * data untouched.
     */
    private void restoreDatabase() {
        String DB_PATH = getDatabasePath("application-database.sqlite").getParent() + "/";

        new AlertDialogWrapper.Builder(this).setMessage("Are you sure you want to restore.This may delete your previous data.").setTitle("Choose an option")
                .setCancelable(true)
                .setNeutralButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    File sd = Environment.getExternalStorageDirectory();
                                    // If external storage is not readable, a toast is shown and
                                    // the copy is skipped.
                                    if (sd.canRead()) {
                                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Tect O Trak/application-database.sqlite");
                                        // Overwrite the app database with the backup copy; the
                                        // streams are closed however the copy ends
                                        try (InputStream input = new FileInputStream(file);
                                             OutputStream output = new FileOutputStream(DB_PATH + "application-database.sqlite")) {
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            // read returns -1 at end of file, which ends the loop.
                                            // Each pass writes exactly the count read, so a last
                                            // partial block of 300 bytes writes 300 bytes and not
                                            // 1024.
                                            while ((length = input.read(buffer)) > 0) {
                                                output.write(buffer, 0, length);
                                            }
                                            output.flush();
                                        }
                                    } else {
                                        Toast.makeText(MainMenuActivity.this, "File not found in SdCard", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.cancel();
                                } catch (IOException e) {
                                    // A backup file that does not exist surfaces here as
                                    // FileNotFoundException, an IOException, and its localized
                                    // message is shown.
                                    Toast.makeText(MainMenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .show();
    }

    private boolean shouldSelectCamera = false;
    public ImageChooserManager imageChooserManager;
    private static final String requestCodeToString(int requestCode) {
        switch (requestCode) {
            case 1: return "REQUEST_CODE_GALLERY";
            case 2: return "REQUEST_CODE_TAKE_PICTURE";
            case 3: return "REQUEST_CODE_CROP_IMAGE";
            case Utilities.ACTION_PICK_IMAGE: return "ACTION_PICK_IMAGE";
            default: return "Unknown(" + requestCode +")";
        }
    }

    private static final String resultCodeToString(int resultCode) {
        switch (resultCode) {
            case RESULT_OK: return "RESULT_OK";
            case RESULT_CANCELED: return "RESULT_CANCELED";
            case RESULT_FIRST_USER: return "RESULT_FIRST_USER";
            default: return "Unknown(" + resultCode +")";
        }
    }

    /**
     * Forwards only successful results whose request type is 291 or 294; 294 is the type
     * onCameraClick creates. submit processes the returned data and reports to onImageChosen or
     * onError. Every result, handled or not, is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 291
                    || requestCode == 294) {
                try {
                    // A menu made anew while the camera was open has no manager: one of the same
                    // type is built, so the picture still arrives.
                    if (imageChooserManager == null) {
                        imageChooserManager = new ImageChooserManager(this, requestCode, false);
                        imageChooserManager.setImageChooserListener(this);
                    }
                    imageChooserManager.submit(requestCode, data);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showImageDetailsDialog(OnImageDetailsAdded listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View layout = getLayoutInflater().inflate(R.layout.add_findings_name_layout, null);
        final EditText nameEt = (EditText) layout.findViewById(R.id.findingName);
        final EditText descEt = (EditText) layout.findViewById(R.id.findingDescription);

        builder.setView(layout)
                .setTitle("Add Image Details")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(nameEt.getText().toString())) {
                    Util.showToast(getApplicationContext(), "Please enter a name");
                    return;
                }
                if (TextUtils.isEmpty(descEt.getText().toString())) {
                    Util.showToast(getApplicationContext(), "Please enter description");
                    return;
                }
                listener.done(nameEt.getText().toString(), descEt.getText().toString());
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onError(final String s) {
        // The chooser may report from its own thread, so the reason is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainMenuActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hands the chosen picture to CropImageActivity, asking it to crop at a 4:3 ratio and save to
     * the gallery, with the image given as a file URI built from the original path. Like onError,
     * the work is posted to the UI thread, and a null image gives an error toast instead.
     */
    @Override
    public void onImageChosen(final ChosenImage chosenImage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chosenImage != null) {
                    final Uri IMAGE_URI = Uri.fromFile(new File(chosenImage.getFilePathOriginal()));

                    Intent intent = new Intent(MainMenuActivity.this, CropImageActivity.class);
                    intent.setData(IMAGE_URI);
                    intent.setAction(CropImageActivity.ACTION_CROP_AND_SAVE_TO_GALLERY);
                    intent.putExtra(CropImageActivity.EXTRA_DATA_CROP_MODE, CropImageView.CropMode.RATIO_4_3);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainMenuActivity.this, "An error has occurred while parsing image", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onImagesChosen(ChosenImages chosenImages) {

    }
}
