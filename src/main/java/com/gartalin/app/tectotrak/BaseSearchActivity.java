/*
 * Runs one map screen shared by new and resumed searches. On it the user taps out an area polygon,
 * the walk is recorded as track markers inside that area, and findings are placed and saved with
 * optional cropped photos. Location fixes come in two ways: pushed by app.locationService and
 * fetched by a 200 ms polling loop. Both end in onLocationChange, which records a track point once
 * the user has moved past a distance set by the refreshOption preference. A MapState field decides
 * how map taps, marker clicks and compass readings are handled. An image overlay can be laid over
 * the map, and a pathfinder mode draws lines toward a draggable target marker.
 */
package com.gartalin.app.tectotrak;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.SphericalUtil;
import com.isseiaoki.simplecropview.CropImageView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.gartalin.app.tectotrak.adapter.CustomTrackColorAdapter;
import com.gartalin.app.tectotrak.compass.Compass;
import com.gartalin.app.tectotrak.compass.ImprovedAccelerometerAndMagFieldFeeder;
import com.gartalin.app.tectotrak.coordinatesystem.Coordinate;
import com.gartalin.app.tectotrak.data.TrackColorDatabase;
import com.gartalin.app.tectotrak.event.MapReadyCallback;
import com.gartalin.app.tectotrak.event.NewTrackingPointEvent;
import com.gartalin.app.tectotrak.global.ConnectionService;
import com.gartalin.app.tectotrak.global.LocationUpdateListener;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.image_cropping.CropImageActivity;
import com.gartalin.app.tectotrak.models.AreaClass;
import com.gartalin.app.tectotrak.models.AreaMarkClass;
import com.gartalin.app.tectotrak.models.FindingClass;
import com.gartalin.app.tectotrak.models.TrackingClass;
import com.gartalin.app.tectotrak.util.DirectoryUtils;
import com.gartalin.app.tectotrak.util.ImageUtils;
import com.gartalin.app.tectotrak.util.Util;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import math.geom2d.Point2D;

import net.hockeyapp.android.Tracking;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * The listener roles are split here: View.OnClickListener serves only the map-type toggle button,
 * LocationUpdateListener receives fixes from app.locationService, and ImageChooserListener
 * receives photos picked for a finding. Subclasses decide whether the search is new, which visit
 * number is current, and which dialog records a finding.
 */
public abstract class BaseSearchActivity extends AppCompatActivity implements View.OnClickListener, LocationUpdateListener, ImageChooserListener {

    /**
     * Modes that steer input handling. SettingArea makes map taps add area vertices in new
     * searches. Tracking lets a long press place the pathfinder target. TrackingBearing makes
     * compass readings and fixes redraw the pathfinder lines and camera. TrackingManually is set
     * together with isManualTracking from the menu.
     */
    public enum MapState {
        None,
        SettingArea,
        AreaSet,
        Tracking,
        TrackingBearing,
        TrackingManually,
        RecordFindingManual
    }

    /**
     * Bundle keys under which onSaveInstanceState stores the overlay layout's last touch position
     * and scale, so onRestoreInstanceState can put the overlay back after the activity is
     * recreated.
     */
    private static final String POSITIONABLE_LAYOUT_LAST_TOUCH_X = "com.gartalin.app.tectotrak.positionable_layout_last_touch_x";
    private static final String POSITIONABLE_LAYOUT_LAST_TOUCH_Y = "com.gartalin.app.tectotrak.positionable_layout_last_touch_y";

    private static final String POSITIONABLE_LAYOUT_SCALE_FACTOR = "com.gartalin.app.tectotrak.positionable_layout_scale_factor";

    /**
     * Request code for the crop screen started when an overlay image is cropped first;
     * onActivityResult turns the returned file URI into imageOverlay and shows it.
     */
    private static final int REQUEST_CODE_OVERLAY_IMAGE_URI = 201;

    /**
     * Ids passed to showDialog. Only ADD_FINDING_MANUAL and ADD_FINDING_AUTOMATIC produce a dialog
     * in onCreateDialog; the others fall through to null.
     */
    protected static final int RESUME_DIALOG = 10;
    protected static final int START_SEARCH_DIALOG = 11;
    protected static final int STOP_SEARCH_DIALOG = 20;
    protected static final int ADD_FINDING_AUTOMATIC = 40;
    protected static final int ADD_FINDING_MANUAL = 30;
    public static final int TRACK_START_DELAY = 1000;
    /**
     * Hue for the pathfinder target marker; 60 is the yellow value on the Maps marker hue scale.
     */
    private static final float BEARING_MARKER_HUE = 60.0f;
    /**
     * Degrees. When the facing direction is within this of the heading to the pathfinder marker,
     * the dynamic line turns red; otherwise it stays white.
     */
    private static final double MINIMUM_ANGLE_TO_BE_RED = 1.0;

    /**
     * The compass bearing stream is sampled once per window of this many milliseconds, so
     * compass-driven pathfinder redraws happen at most about five times a second.
     */
    private static final long COMPASS_UPDATE_RATE_MS = 200;
    private static final float DYNAMIC_LINE_THICKNESS = 7;
    private static final float STATIC_LINE_THICKNESS = 9;
    /**
     * Fraction of the distance to the pathfinder marker used as the length of the dynamic line.
     * With the marker 100 m away, the line along the facing direction is 60 m long.
     */
    private static final float RELATIVE_DYNAMIC_LINE_SIZE = 0.6f;
    private static final float SMOOTHING_VALUE = 3f;

    /**
     * Set to the newest instance in onCreate and handed out by getInstance.
     */
    protected static BaseSearchActivity ref;
    protected MyApplication app;
    protected GoogleMap mMap;
    public ConnectionService mService;
    public ImageChooserManager imageChooserManager;
    private boolean shouldSelectCamera = true;
    private Context context;
    /**
     * When set, every non-null fix reaching onLocationChange is passed on to it, before any
     * distance filtering.
     */
    protected LocationSource.OnLocationChangedListener mapLocationListener = null;
    /**
     * Counts the non-null fixes handled by onLocationChange.
     */
    private int locationReceivedCount = 0;
    protected boolean useHybridMap = false;
    /**
     * Request code used when a location error can be resolved by the user. A RESULT_OK answer
     * makes onActivityResult ask the location service to add updates again.
     */
    private final int REQUEST_CHECK_SETTINGS = 123;

    protected SharedPreferences prefs;
    CustomTrackColorAdapter.TrackColor newTrackColorItem;
    protected Menu myMenu;

    /**
     * Request code for the storage and camera permission prompt from doTakePictureOfRecord. A
     * grant opens the image chooser in onRequestPermissionsResult.
     */
    private final int REQUEST_CAMERA = 131;

    /**
     * currentZoom is the whole zoom level at which the camera listener last resized marker icons,
     * and smallSize is the track icon size it chose then. currentZoom starts at 0, so the first
     * rescale happens once the camera reaches zoom 3 or more.
     */
    int currentZoom = 0, smallSize;
    int previuosZoom;
    /**
     * Track markers and the drawable each was drawn with, kept at matching indexes. This lets the
     * camera listener redraw marker i from markersColors.get(i) at a new size.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    public ArrayList<Integer> markersColors = new ArrayList<>();

    /**
     * True while the overlay lock button is engaged; deactivateOverlay checks it to unlock first.
     */
    private boolean overlayLocked = false;
    /**
     * File of the overlay image being shown; a "no" answer in deactivateOverlay deletes it and
     * clears this field.
     */
    File imageOverlay = null;

    private MapState state = MapState.None;

    protected Button toggleMapType;
    private ViewGroup overlayControlsContainer;

    private Compass compass;
    private Polyline dynamicLine;
    private Polyline staticLine;
    private Marker bearingMarker;
    private CompositeSubscription subscriptionHandler;

    /**
     * isDetecting is true while GPS fixes become track points. findingManual makes the next map
     * tap place a finding. isManualTracking makes map taps add track points.
     */
    protected boolean isDetecting = false;
    protected boolean findingManual = false;
    protected boolean isManualTracking = false;

    protected LatLng firstPt;
    /**
     * Vertices of the search area in tap order. Each area marker carries its index here as its
     * title, which the drag handler parses back.
     */
    protected ArrayList<AreaMarkClass> areaArray;
    protected ArrayList<FindingClass> findingArray = new ArrayList<FindingClass>();
    protected ArrayList<Marker> findingMarkers = new ArrayList<Marker>();
    protected ArrayList<TrackingClass> tracks = new ArrayList<TrackingClass>();
    protected LatLng previousPt;
    /**
     * Polygon points for the inside-area checks. The first tap is added twice, so myPoints[0] is
     * the first vertex and myPoints[i + 1] mirrors areaArray[i]; the drag handler relies on that
     * offset.
     */
    protected ArrayList<LatLng> myPoints = new ArrayList<LatLng>();
    /**
     * The finding being recorded. Map taps, the crop result and the database writes all fill in
     * this same object.
     */
    protected FindingClass find = new FindingClass();
    protected PADatabaseAdapter database;
    protected AreaClass area;

    protected boolean isFirstTime = true;
    /**
     * polyArray[k] is the green edge between areaArray[k + 1] and areaArray[k], with the newer
     * vertex as its first point. markerArray holds the area markers.
     */
    protected ArrayList<Polyline> polyArray = new ArrayList<Polyline>();
    protected ArrayList<Marker> markerArray = new ArrayList<Marker>();

    /**
     * Drives the polling loop every locationDelay milliseconds. locationDelayDistance is the
     * movement in meters needed before a fix counts as a new track point; onCreate and onResume
     * set it from refreshOption.
     */
    Handler locationHandler = new Handler();
    int locationDelay = 200;
    float locationDelayDistance = 15;
    /**
     * lastLocation is the newest fix. trueBearing is the last compass bearing, reapplied to each
     * fix in pathfinder mode. lastTrackedLocation is the last fix that passed the distance filter;
     * it starts as an empty Location.
     */
    private Location lastLocation;
    private float trueBearing;
    private Location lastTrackedLocation = new Location("");
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, keeping the CPU running while
     * the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    PositionableLayout positionableLayout;

    /**
     * Colour picked in the old-track grid. Unlike new-track items, its id holds a drawable
     * resource, not a 1-based colour number.
     */
    private CustomTrackColorAdapter.TrackColor oldTrackColorItem;
    private MaterialDialog customColorDialog;

    /**
     * Gives the compass feeder the activity's latest fix, which is null until the first location
     * arrives.
     */
    private ImprovedAccelerometerAndMagFieldFeeder.LocationFeeder locationFeeder = new ImprovedAccelerometerAndMagFieldFeeder.LocationFeeder() {
        @Override
        public Location getLastLocation() {
            return lastLocation;
        }
    };

    /**
     * Returns the instance that onCreate last stored, or null before any has been created.
     */
    public static BaseSearchActivity getInstance() {
        return ref;
    }

    /**
     * Every state change goes through here, so refreshTitle runs after the field is set.
     */
    protected void setState(MapState state) {
        this.state = state;
        refreshTitle();
    }

    protected MapState getState() {
        return state;
    }

    /**
     * menu options here...
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maps_settings, menu);

        // New searches drop chooseMap and resumed searches drop start. Because chooseMap is
        // removed for new searches, the menu-state helpers below only touch it when isNewSearch is
        // false, since findItem returns null for a removed item.
        if (isNewSearch()) {
            menu.removeItem(R.id.chooseMap);
        } else {
            menu.removeItem(R.id.start);
        }

        // Clears the static list of old marker options held by ResumeSearch. While it is null or
        // empty, the colour dialog hides its old-track section.
        ResumeSearch.sMarkerOptionsArrayList = null;
        this.myMenu = menu;
        // disable the tracking related items until the search is set up, keep settings enabled
        this.myMenu.findItem(R.id.detecting).setEnabled(false);
        this.myMenu.findItem(R.id.addFinding).setEnabled(false);
        this.myMenu.findItem(R.id.manualTracking).setEnabled(false);
        this.myMenu.findItem(R.id.menuSettings).setEnabled(true);
        return true;
    }

    /**
     * Each branch reacts to one menu item, and the superclass is always called at the end.
     * Detecting and manual tracking change their own item titles, so the title shows what the next
     * tap will do.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addFinding:
                // Findings can only be added while detecting. The chosen method sets findingManual
                // and then shows the matching dialog id. Activity.showDialog builds that dialog
                // through onCreateDialog the first time and reuses it for later calls with the
                // same id.
                if (!isDetecting) {
                    Toast.makeText(BaseSearchActivity.this,
                            "Please Start Tracking First", Toast.LENGTH_LONG)
                            .show();
                } else {
                    final String[] items = new String[]{"Automatic", "Manual"};
                    final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(BaseSearchActivity.this);
                    builder.setTitle("Find marker placement method");
                    builder.setSingleChoiceItems(items, -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    if (item == 0) {
                                        findingManual = false;
                                        showDialog(ADD_FINDING_AUTOMATIC);
                                    } else if (item == 1) {
                                        findingManual = true;
                                        showDialog(ADD_FINDING_MANUAL);
                                    }
                                }
                            });
                    Dialog alert = builder.create();
                    alert.show();
                }
                break;
            // Stopping returns to AreaSet, removes any pathfinder lines and marker, and disables
            // the finding and manual-tracking items. Starting opens the colour dialog, and only
            // its callback switches to Tracking.
            case R.id.detecting:
                if (isDetecting) {
                    // stop
                    setState(MapState.AreaSet);
                    cleanTrackingBearingState();
                    isDetecting = false;
                    item.setTitle("Start Tracking");

                    setStopDetectingMenuState();
                } else {
                    onStartTrackingSelected(item);
                }
                break;
            case R.id.it_base_search_import_overlay: {
                // Option 0 uses the picked image directly, and option 1 sends it through the crop
                // screen first; both paths end in activateOverlay.
                final String[] items = getResources().getStringArray(R.array.st_arr_base_search_activity_overlay_image_selection_dialog_options);
                final androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(BaseSearchActivity.this);
                builder.setTitle(R.string.st_base_search_activity_overlay_image_selection_dialog_title);
                builder.setSingleChoiceItems(items, -1, (dialog, selected) -> {
                            dialog.dismiss();
                            if (selected == 0) {
                                requestUserChooseImage(new ImageChooserListener() {
                                    @Override
                                    public void onImageChosen(ChosenImage image) {
                                        // Posting to the overlay layout runs the decode, the copy
                                        // into the "Overlays" directory and the overlay activation
                                        // on the UI thread. The 1024 argument is passed to
                                        // ImageUtils as given.
                                        positionableLayout.post(() -> {
                                            Bitmap b =
                                                    ImageUtils.getBitmapFromFile(new File(image.getFilePathOriginal()).getAbsolutePath(), 1024);
                                            imageOverlay =
                                                    DirectoryUtils.createImageFile(BaseSearchActivity.this, b, "Overlays");
                                            activateOverlay(Uri.fromFile(imageOverlay));
                                        });
                                    }

                                    @Override
                                    public void onError(String s) {
                                        BaseSearchActivity.this.onError(s);
                                    }

                                    @Override
                                    public void onImagesChosen(ChosenImages images) {}
                                });
                            } else if (selected == 1) {
                                requestUserChooseImage(new ImageChooserListener() {
                                    @Override
                                    public void onImageChosen(ChosenImage image) {
                                        Uri imageUri = Uri.fromFile(new File(image.getFilePathOriginal()));

                                        // The cropped file comes back through onActivityResult
                                        // under REQUEST_CODE_OVERLAY_IMAGE_URI, not through this
                                        // listener.
                                        Intent intent = new Intent(BaseSearchActivity.this, CropImageActivity.class);
                                        intent.setData(imageUri);
                                        intent.setAction(CropImageActivity.ACTION_CROP_AND_RETURN_FILE_URI);
                                        intent.putExtra(CropImageActivity.EXTRA_DATA_CROP_MODE, CropImageView.CropMode.FIT_IMAGE);
                                        intent.putExtra(CropImageActivity.EXTRA_DATA_SAVE_DIRECTORY_NAME, "Overlays");

                                        startActivityForResult(intent, REQUEST_CODE_OVERLAY_IMAGE_URI);
                                    }

                                    @Override
                                    public void onError(String s) {
                                        BaseSearchActivity.this.onError(s);
                                    }

                                    @Override
                                    public void onImagesChosen(ChosenImages images) {}
                                });
                            }
                        }
                );
                final androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case R.id.manualTracking:
                // Manual tracking runs inside tracking. Leaving it returns to Tracking and
                // re-enables the detecting and finding items. Entering it disables them, so map
                // taps only add track points.
                if (isManualTracking) {
                    // stop
                    setState(MapState.Tracking);
                    isManualTracking = false;
                    item.setTitle("Manually add a track");

                    setStopTrackingMenuState();
                } else {
                    // start
                    setState(MapState.TrackingManually);
                    isManualTracking = true;
                    item.setTitle("Finish Editing");

                    setStartTrackingMenuState();
                }
                break;
            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menuTorch:
                startActivity(new Intent(this, FlashLightActivity.class));
                break;
            case R.id.view_records:
                // this will take you to the page showing all the records
                startActivity(new Intent(this, Findings.class));
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses request code 291, which onActivityResult routes to imageChooserManager.submit. The
     * given listener replaces the activity's own, so the image goes to the overlay handlers
     * instead of the finding-photo path. A failure to start the chooser only shows a toast.
     */
    private void requestUserChooseImage(ImageChooserListener listener) {
        imageChooserManager = new ImageChooserManager(this, 291, false);
        imageChooserManager.setImageChooserListener(listener);
        try {
            imageChooserManager.choose();
        } catch (Exception e) {
            Toast.makeText(this, "An error has occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing starts until the user confirms a colour in the dialog. The callback then stores the
     * colour number, enters Tracking, enables the finding controls and installs a camera listener
     * that resizes every marker kind when the zoom changes enough.
     */
    private void onStartTrackingSelected(final MenuItem item) {
        showCustomTrackColorDialog(new TrackColorListener() {
            @Override
            public void onColorSelected(int newTrackColor) {

                setCustomTrackColor(newTrackColor);
                setState(MapState.Tracking);
                isDetecting = true;
                item.setTitle("Stop Tracking");

                setStartDetectingMenuState();

                SharedPreferences SP = getSharedPreferences("PREFS", MODE_PRIVATE);
                if (SP.contains("refreshOption")) {
                    Log.d("ttt", "MY  BASE APPLICATION OPTION" + SP.getInt("refreshOption", 0));
                }

                // The decoded bitmaps are kept in fields. When oldTrackBitmap is set, the camera
                // listener draws all previous-visit markers in that single colour.
                if (ResumeSearch.resValue != 0) {
                    resumeBitmap =
                            BitmapFactory.decodeResource(getResources(), ResumeSearch.resValue);
                }

                if (oldTrackColorItem != null && oldTrackColorItem.id != 0) {
                    oldTrackBitmap = BitmapFactory.decodeResource(getResources(), oldTrackColorItem.id);
                }

                BitmapFactory.decodeResource(getResources(),
                        getVisitColorIcon(
                                hasCustomTrackColor() ? getCustomTrackColor() : getCurrentVisit()));

                Bitmap findbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker);

                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        int currentZoomNew = (int) mMap.getCameraPosition().zoom;


                        // Icons are rebuilt only when the whole zoom level has moved more than 2
                        // from the last rebuild. After a rebuild at zoom 15, moving to 17 changes
                        // nothing, while 18 triggers a rebuild and stores 18.
                        if (currentZoom > currentZoomNew + 2 || currentZoom < currentZoomNew - 2) {
                            currentZoom = currentZoomNew;

                            int sizeFind = 25;

                            // Size buckets by zoom. The tests are strict, so the boundary zooms 5,
                            // 10, 14 and 17 fall into the last branch: at zoom 10 the track icon
                            // is 12 pixels and a finding icon 35. Zoom 0 to 4 gives 1 and 25.
                            if (currentZoom < 5) {
                                smallSize = 1;
                            } else if (currentZoom > 5 && currentZoom < 10) {
                                smallSize = 10;
                                sizeFind = 40;
                            } else if (currentZoom > 10 && currentZoom < 14) {
                                smallSize = 15;
                                sizeFind = 58;
                            } else if (currentZoom > 14 && currentZoom < 17) {
                                smallSize = 30;
                                sizeFind = 70;
                            } else if (currentZoom > 17) {
                                smallSize = 45;
                                sizeFind = 90;
                            } else {
                                smallSize = currentZoom + 2;
                                sizeFind = 25 + currentZoom;
                            }

                            // Each track marker is redrawn from its own drawable, which relies on
                            // markers and markersColors having matching indexes.
                            for (int i = 0; i < markers.size(); i++) {

                                markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                                        BitmapFactory.decodeResource(getResources(), markersColors.get(i)),
                                        smallSize, smallSize, false)));
                            }

                            // Markers of earlier visits live in static lists on ResumeSearch. With
                            // an old-track colour chosen, they all get one scaled bitmap.
                            // Otherwise marker i uses previousMarkersColors.get(i), so that list
                            // must be at least as long as savedPreviousMarkers.
                            if (ResumeSearch.savedPreviousMarkers != null) {
                                ArrayList<Marker> savedMarkers = ResumeSearch.savedPreviousMarkers;

                                ArrayList<Integer> colorsArray = ResumeSearch.previousMarkersColors;

                                if (oldTrackBitmap != null) {
                                    if (!savedMarkers.isEmpty()) {
                                        Bitmap oldTrackScalledBitmap = Bitmap.createScaledBitmap(oldTrackBitmap, smallSize, smallSize, false);
                                        for (Marker marker : savedMarkers) {
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(oldTrackScalledBitmap));
                                        }
                                    }

                                } else {
                                    if (!savedMarkers.isEmpty()) {
                                        for (int i = 0; i < savedMarkers.size(); i++) {
                                            Marker marker = savedMarkers.get(i);
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeResource(getResources(), colorsArray.get(i)),
                                                    smallSize, smallSize, false)));
                                        }
                                    }
                                }
                            }

                            // All finding markers share one scaled copy of the finding drawable at
                            // the bucket's finding size.
                            if (!findingMarkers.isEmpty()) {
                                Bitmap scaledFindBitmap = Bitmap.createScaledBitmap(findbitmap, sizeFind, sizeFind, false);
                                for (Marker marker : findingMarkers) {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledFindBitmap));
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * --------------------------------- MAP
     * -------------------------------------------------------------
     */

    protected void setUpMapIfNeeded(final MapReadyCallback callback) {
        // Only the first call requests the map. Once mMap is set, later calls do nothing and their
        // callback is not invoked. The callback runs after mMap has been stored.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    callback.onMapReady(googleMap);
                }
            });
        }
    }

    /**
     * Used by doBearingModeAnimation to measure the map view for the camera fit.
     */
    protected SupportMapFragment getMapFragment() {
        return ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));
    }



    public void onEvent(NewTrackingPointEvent event) {
        Timber.d("Tracking point received: %s", event);
    }

    /**
     * Setup runs in this order: wake lock, compass, state and layout, overlay controls,
     * preferences, compass subscription, database, map, GPS prompt, then the service. The map
     * callback needs the preferences and flags set above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wake lock is taken outside the try block, so it is held even if later setup throws;
        // onDestroy releases it.
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        wakeLock.acquire();

        // Any exception during setup is caught at the end and only shown as a toast, leaving the
        // activity open with whatever part was set up.
        try {
            context = this;

            compass = new Compass(this, new ImprovedAccelerometerAndMagFieldFeeder(locationFeeder));

            app = (MyApplication) getApplication();
            ref = this;

            setState(MapState.None);
            subscriptionHandler = new CompositeSubscription();
            setContentView(R.layout.activity_base_search);
            ImageView iv_activity_title = (ImageView) findViewById(R.id.iv_base_search_title);
            if (isNewSearch()) {
                iv_activity_title.setBackgroundResource(R.drawable.title_text_new_search);
            } else {
                iv_activity_title.setBackgroundResource(R.drawable.title_text_resume_search);
            }
            PositionableLayout positionableLayout = (PositionableLayout) findViewById(R.id.pl_base_search_overlay_container);
            this.positionableLayout = positionableLayout;
            ImageView overlayImageView = (ImageView) positionableLayout.getChildAt(0);
            overlayControlsContainer = findViewById(R.id.ll_base_search_activity_overlay_controls_container);
            ImageButton ib_lock_unlock_overlay = findViewById(R.id.ib_base_search_activity_lock_unlock_overlay);
            // Locking freezes the overlay layout and turns off map scroll, rotate and tilt
            // gestures together; unlocking restores both. Zoom gestures stay off either way while
            // the overlay is shown, because activateOverlay disables them.
            ib_lock_unlock_overlay.setOnClickListener(lockButton -> {
                UiSettings mapUiSettings = mMap.getUiSettings();
                overlayLocked = !overlayLocked;
                if (overlayLocked) {
                    ((ImageButton) lockButton).setImageResource(R.drawable.baseline_lock_black_24);
                    positionableLayout.lockLayout(true);
                    mapUiSettings.setScrollGesturesEnabled(false);
                    mapUiSettings.setRotateGesturesEnabled(false);
                    mapUiSettings.setTiltGesturesEnabled(false);
                } else {
                    ((ImageButton) lockButton).setImageResource(R.drawable.baseline_lock_open_black_24);
                    positionableLayout.lockLayout(false);
                    mapUiSettings.setScrollGesturesEnabled(true);
                    mapUiSettings.setRotateGesturesEnabled(true);
                    mapUiSettings.setTiltGesturesEnabled(true);
                }
            });
            ImageButton ib_delete_overlay = findViewById(R.id.ib_base_search_activity_delete_overlay);
            // Removing the overlay goes through deactivateOverlay, which also undoes any lock.
            ib_delete_overlay.setOnClickListener(deleteButton -> deactivateOverlay());
            IndicatorSeekBar overlayOpacitySeekBar = findViewById(R.id.isb_base_search_activity_overlay_opacity_control);
            overlayOpacitySeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onSeeking(SeekParams seekParams) {
                    // Progress is divided by 100 to get the image alpha, so a progress of 40 gives
                    // 0.4 opacity.
                    float progressScale = (seekParams.progress / 100f);
                    Log.d(BaseSearchActivity.class.getSimpleName(), "Seekbar Progress: " + seekParams.progress + "Opacity: " + progressScale);
                    overlayImageView.setAlpha(progressScale);
                }

                @Override
                public void onStartTrackingTouch(IndicatorSeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}
            });

            setSupportActionBar(findViewById(R.id.toolbar));

            toggleMapType = (Button) findViewById(R.id.mapModeToggleBtn);

            prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            toggleMapType.setOnClickListener(this);
            // On first run the map mode preference is written as false, so later reads find a
            // stored value. Otherwise the saved choice is read. The button's selected state then
            // follows useHybridMap.
            if (!prefs.contains("mapmode")) {
                prefs.edit().putBoolean("mapmode", false).apply();
                useHybridMap = false;
                toggleMapType.setSelected(false);
            } else {
                useHybridMap = prefs.getBoolean("mapmode", false);
            }

            // refreshOption picks the movement threshold: 1 gives 2 meters, 2 or a missing value
            // gives 6, and any other value gives 10. onResume repeats this, so a changed setting
            // applies on return.
            int refreshOption = prefs.getInt("refreshOption", 2);

            if (refreshOption == 1) {
                //Fast refresh
                locationDelayDistance = 2;
            } else if (refreshOption == 2) {
                //Balanced refresh
                locationDelayDistance = 6;
            } else {
                //Slow refresh
                locationDelayDistance = 10;
            }

            toggleMapType.setSelected(useHybridMap);


            // Compass bearings are thinned to one per COMPASS_UPDATE_RATE_MS and delivered on the
            // main thread. A reading is used only in TrackingBearing: it is written onto the
            // lastLocation object itself, kept in trueBearing, and the pathfinder lines and camera
            // are redrawn. Errors are only logged. The subscription is kept in subscriptionHandler
            // so onDestroy can end it.
            Subscription compassSubscription = compass
                    .getBearing()
                    .sample(COMPASS_UPDATE_RATE_MS, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Float>() {
                                   @Override
                                   public void call(Float aFloat) {

                                       if (getState() == MapState.TrackingBearing) {
                                           Location newLocation = lastLocation;

                                           newLocation.setBearing(aFloat);
                                           trueBearing = newLocation.getBearing();

                                           Timber.d("Updating bearing to %s", newLocation.getBearing());

                                           updateTrackingBearingState(newLocation);
                                       }
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Timber.e(throwable, "Error when getting bearing");
                                }
                            });

            subscriptionHandler.add(compassSubscription);


            database = new PADatabaseAdapter(this);

            // When the map is ready, the camera saved by onPause is restored from strings in
            // UserSharedPrefs. With nothing stored, the defaults give latitude 0, longitude 0 and
            // zoom 0. This step, the map listeners and the location updates all run only if fine
            // or coarse location permission is already granted.
            setUpMapIfNeeded(new MapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    SharedPreferences SP = getSharedPreferences("UserSharedPrefs", MODE_PRIVATE);
                    double latitude = Double.valueOf(SP.getString("latitude", "0"));
                    double longtitude = Double.valueOf(SP.getString("longitude", "0"));
                    LatLng latLng = new LatLng(latitude, longtitude);

                    int permissionCheckFine = ActivityCompat.checkSelfPermission(BaseSearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    int permissionCheckCoarse = ActivityCompat.checkSelfPermission(BaseSearchActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (permissionCheckFine == PackageManager.PERMISSION_GRANTED || permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(Float.valueOf(SP.getString("zoomLevel", "0")))
                                .build();

                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        if (useHybridMap) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        } else {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        }

                        initializeMapListners();
                        startReceivingLocationUpdates();
                    }
                }
            });


            //now checks if gps is enabled
            if (!Util.isGPSOn(this)) {
                showGPSSettingsAlert(this);
            }

            // Starts ConnectionService through the version-aware helper near the end of this
            // class.
            startService();
            Log.d("TRACKING SPEED", "" + locationDelayDistance);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips between hybrid and satellite map types and mirrors the choice in the button's selected
     * state. It stores the choice under mapmode, so the next onCreate starts in the same mode. The
     * map is only changed once it is ready.
     */
    @Override
    public void onClick(View view) {
        if (useHybridMap) {
            //Use satellite
            useHybridMap = false;
            view.setSelected(false);
            if (mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }

        } else {
            //Use Hybrid
            useHybridMap = true;
            view.setSelected(true);
            if (mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }

        prefs.edit().putBoolean("mapmode", useHybridMap).apply();
    }

    /**
     * Rewrites each finding marker's snippet from its current position. An open info window is
     * hidden first, because Maps draws it once and would keep showing the old text.
     */
    public void updateMapMarkers() {
        for (int i = 0; i < findingMarkers.size(); i++) {
            Coordinate co = new Coordinate(findingMarkers.get(i).getPosition());
            if (findingMarkers.get(i).isInfoWindowShown()) {
                findingMarkers.get(i).hideInfoWindow();
            }
            findingMarkers.get(i).setSnippet("" + co.print());
        }
    }

    @SuppressWarnings("deprecation")
    private void initializeMapListners() {

        // In Tracking, tapping the pathfinder marker turns pathfinder mode on. In TrackingBearing,
        // tapping any marker turns it off and removes the lines and the marker. Both cases consume
        // the tap; any other case keeps the map's default marker behaviour.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Timber.d("On marker click: " + marker.getId());
                if (getState() == MapState.Tracking && bearingMarker != null && marker.getId().equals(bearingMarker.getId())) {
                    setTrackingBearingState();
                    return true;
                } else if (getState() == MapState.TrackingBearing) {
                    Utilities.vibrate(100, BaseSearchActivity.this);
                    setState(MapState.Tracking);
                    cleanTrackingBearingState();
                    Toast.makeText(BaseSearchActivity.this, "Pathfinder OFF", Toast.LENGTH_SHORT).show();
                    return true;
                }

                return false; // Use default behavior
            }
        });

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                if (bearingMarker != null) {
                    if (marker.getId().equals(bearingMarker.getId())) {
                        Utilities.vibrate(100, BaseSearchActivity.this);
                    }
                }
            }

            // Three cases follow. The pathfinder marker redraws its static line. A finding marker
            // saves its new position. In new searches, an area marker reshapes the polygon edges
            // around it.
            @Override
            public void onMarkerDragEnd(Marker newMarker) {
                if (staticLine != null && bearingMarker != null) {
                    if (newMarker.getId().equals(bearingMarker.getId())) {
                        updateStaticLine(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), newMarker.getPosition());
                    }
                }

                boolean isFindingMarker = false;
                FindingClass find;
                Coordinate co;

                // The loop does not stop at the first match, so every finding whose name prefix
                // equals the marker title gets this marker's position and is saved.
                for (int i = 0; i < findingArray.size(); i++) {
                    find = findingArray.get(i);

                    // A finding is matched by comparing its name before the "|" with the marker
                    // title. The matched finding's new position is written to the database
                    // straight away.
                    if (find.name.split("\\|")[0].equals(newMarker.getTitle())) {
                        find.latitude = String.valueOf(newMarker.getPosition().latitude);
                        find.longitude = String.valueOf(newMarker.getPosition().longitude);
                        co = new Coordinate(find.getPosition());
                        newMarker.setSnippet(String.valueOf(co.print()));
                        database.open();
                        database.updateFinding(find);
                        database.close();
                        isFindingMarker = true;
                    }
                }

                if (!isFindingMarker && isNewSearch()) {

                    // The area index comes from the marker title set in setArea; if that does not
                    // parse, the marker id is tried. If neither parses, place stays 0, which both
                    // branches reject. Vertex 0 is never moved here, matching setArea making it
                    // the only non-draggable area marker.
                    if (bearingMarker == null || !bearingMarker.getId().equals(newMarker.getId())) {
                        int place = 0;

                        try {
                            place = Integer.valueOf(newMarker.getTitle());
                        } catch (NumberFormatException e) {
                            try {
                                place = Integer.valueOf(newMarker.getId());
                            } catch (NumberFormatException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // The last vertex has only the edge back to its predecessor, so only
                        // polyArray[place - 1] is rebuilt, keeping the predecessor from
                        // list.get(1). previousPt moves too, so the next tapped vertex connects
                        // from the new position. With vertices 0 to 3, dragging vertex 3 replaces
                        // polyArray[2].
                        if (areaArray.size() - 1 == place && place > 0) {
                            AreaMarkClass areaMark = areaArray.get(place);
                            LatLng coordinatesArea = newMarker.getPosition();
                            areaMark.setLatitude(coordinatesArea.latitude);
                            areaMark.setLongitude(coordinatesArea.longitude);
                            areaArray.set(place, areaMark);
                            myPoints.set(place + 1, coordinatesArea);
                            previousPt = coordinatesArea;

                            Polyline poly = polyArray.get(place - 1);
                            List<LatLng> list = poly.getPoints();
                            Polyline line = mMap.addPolyline(new PolylineOptions().add(coordinatesArea).add(list.get(1)).color(Color.GREEN).width(DYNAMIC_LINE_THICKNESS));
                            polyArray.set(place - 1, line);
                            poly.remove();

                        } else if (place > 0 && areaArray.size() > place) {
                            // update current marker
                            AreaMarkClass areaMark = areaArray.get(place);
                            // A middle vertex touches two edges: polyArray[place - 1] to its
                            // predecessor and polyArray[place] to its successor. Both are redrawn
                            // as new polylines and the old ones removed. Dragging vertex 2 of 0 to
                            // 3 rebuilds polyArray[1] and polyArray[2], and myPoints[3] takes the
                            // new position.
                            LatLng coordinatesArea = newMarker.getPosition();
                            areaMark.setLatitude(coordinatesArea.latitude);
                            areaMark.setLongitude(coordinatesArea.longitude);
                            areaArray.set(place, areaMark);
                            myPoints.set(place + 1, coordinatesArea);

                            // update previous markers line
                            Polyline poly = polyArray.get(place - 1);
                            List<LatLng> list = poly.getPoints();
                            Polyline line = mMap.addPolyline(new PolylineOptions().add(coordinatesArea).add(list.get(1)).color(Color.GREEN).width(DYNAMIC_LINE_THICKNESS));
                            polyArray.set(place - 1, line);
                            poly.remove();

                            // update current markers line
                            AreaMarkClass nextMark = areaArray.get(place + 1);
                            LatLng nextCoordinatesArea = new LatLng(nextMark.getLatitude(),
                                    nextMark.getLongitude());
                            Polyline nextPoly = polyArray.get(place);
                            List<LatLng> nextList = nextPoly.getPoints();
                            Polyline nextLine = mMap.addPolyline(new PolylineOptions().add(nextCoordinatesArea).add(coordinatesArea)
                                    .color(Color.GREEN).width(DYNAMIC_LINE_THICKNESS));
                            polyArray.set(place, nextLine);
                            nextPoly.remove();
                        }
                    }
                }

            }

            // While the pathfinder marker is dragged, the static line follows it from the last
            // fix.
            @Override
            public void onMarkerDrag(Marker newMarker) {
                if (bearingMarker != null && bearingMarker.getId().equals(newMarker.getId())) {
                    updateStaticLine(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), newMarker.getPosition());
                }
            }
        });

        // Map taps serve three purposes, checked in turn: adding an area vertex in new searches
        // while in SettingArea, placing a manual finding, and adding a manual track point. The
        // last two only accept points that pass the inside-area check against myPoints.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                if (isNewSearch()) {

                    if (getState() == MapState.SettingArea) {
                        AreaMarkClass areaMark = new AreaMarkClass();

                        // The first vertex also sets the area's own position and firstPt. It is
                        // added to myPoints an extra time, which creates the offset used by the
                        // drag handler.
                        if (isFirstTime) {
                            areaArray = new ArrayList<AreaMarkClass>();
                            area.setLatitude(String.valueOf(latLng.latitude));
                            area.setLongitude(String.valueOf(latLng.longitude));
                            isFirstTime = false;
                            BaseSearchActivity.this.firstPt = latLng;
                            myPoints.add(latLng);
                        }

                        areaMark.setLatitude(latLng.latitude);
                        areaMark.setLongitude(latLng.longitude);

                        areaArray.add(areaMark);
                        myPoints.add(latLng);

                        setArea(latLng);
                        previousPt = latLng;
                    }
                }


                if (findingManual) {
                    // The area points are turned into an array for Utilities.pnpoly; a false
                    // result is reported as the location being outside the area.
                    Point2D[] ptArray = new Point2D[myPoints.size()];
                    for (int i = 0; i < myPoints.size(); i++) {
                        LatLng pt = myPoints.get(i);
                        Point2D ptt = new Point2D(pt.latitude, pt.longitude);
                        ptArray[i] = ptt;
                    }
                    Point2D pt2 = new Point2D(latLng.latitude, latLng.longitude);

                    boolean check = Utilities.pnpoly(ptArray.length, ptArray, pt2);
                    // The finding gets the area id and the tapped position, a draggable marker,
                    // and a database write. findingManual is cleared even if the write fails, so
                    // one tap places at most one finding. Only a successful write adds it to
                    // findingArray.
                    if (check) {
                        find.setAreaId(area.id);
                        find.setLatitude(String.valueOf(latLng.latitude));
                        find.setLongitude(String.valueOf(latLng.longitude));
                        setMarker(latLng, true);
                        boolean check1 = true;
                        database.open();
                        check1 = database.addFinding(find);
                        database.close();
                        findingManual = false;
                        if (check1 == false) {
                            displayAlert("An Error has occurred", "Error");
                        } else {
                            findingArray.add(find);
                        }
                    } else {
                        Toast.makeText(BaseSearchActivity.this,
                                "The Location is outside of the Area",
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Manual track points go through setTrackMarker, the same path as GPS points, so
                // they are drawn, linked and saved the same way.
                if (isManualTracking) {
                    Point2D[] ptArray = new Point2D[myPoints.size()];

                    for (int i = 0; i < myPoints.size(); i++) {
                        LatLng pt = myPoints.get(i);
                        Point2D ptt = new Point2D(pt.latitude, pt.longitude);
                        ptArray[i] = ptt;
                    }

                    Point2D pt2 = new Point2D(latLng.latitude, latLng.longitude);

                    boolean check = Utilities.pnpoly(ptArray.length, ptArray, pt2);

                    if (check) {
                        setTrackMarker(latLng);
                    } else {

                        Toast.makeText(BaseSearchActivity.this,
                                "Point is not inside the area", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        // Long click places the pathfinder (bearing) marker
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng newLatLong) {
                // A long press places the pathfinder target only in Tracking and only when the
                // location service has a fix. Any old target is removed, the static line is drawn
                // from lastLocation to the press, and a draggable yellow marker is added. Without
                // a fix, the GPS settings prompt appears.
                if (getState() == MapState.Tracking) {

                    if (app.locationService.getLocation() != null) {
                        removeBearingMarker();
                        LatLng startLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        updateStaticLine(startLatLng, newLatLong);
                        Utilities.vibrate(180, BaseSearchActivity.this);
                        addBearingMarker(newLatLong.latitude, newLatLong.longitude);
                    } else {
                        showGPSSettingsAlert(BaseSearchActivity.this);
                    }
                }
            }
        });
    }

    //function to show settings alert dialog
    public static void showGPSSettingsAlert(final Context context) {
        // Static so any context can use it. Settings opens the system location settings screen,
        // and Cancel just closes the prompt.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled.\nWould you like to go to the locations settings menu?");


        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Creates the static line on first use and afterwards only moves its two end points, so at
     * most one exists until cleanTrackingBearingState removes it.
     */
    private void updateStaticLine(LatLng startLatLng, LatLng newLatLong) {
        if (staticLine == null) {
            PolylineOptions rectOptions = new PolylineOptions()
                    .add(startLatLng)
                    .add(newLatLong);

            staticLine = mMap.addPolyline(rectOptions);
            staticLine.setWidth(STATIC_LINE_THICKNESS);
        } else {
            staticLine.setPoints(Arrays.asList(startLatLng, newLatLong));
        }
    }

    /**
     * The fix's own bearing is replaced by the last compass bearing. Then the static line is drawn
     * to the target, and a dynamic line of 0.6 times the target distance is drawn along the facing
     * direction. Finally the camera is re-aimed. bearingMarker must be set before this runs.
     */
    private void updateTrackingBearingState(Location newLocation) {

        LatLng currentLatLong = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
        newLocation.setBearing(trueBearing);
        float bearing = newLocation.getBearing();

        double distance = SphericalUtil.computeDistanceBetween(currentLatLong, bearingMarker.getPosition());

        updateStaticLine(currentLatLong, bearingMarker.getPosition());

        if (newLocation.hasBearing()) {
            double headingToMarker = SphericalUtil.computeHeading(currentLatLong, bearingMarker.getPosition());
            // computeHeading gives values from -180 to 180. Adding 360 to zero or negative values
            // puts the heading on the bearing's 0 to 360 scale, so -90 becomes 270.
            if (headingToMarker <= 0) {
                headingToMarker += 360;
            }
            // The absolute difference of the two headings, in degrees. For example, a bearing of
            // 272 and a heading to the marker of 270 give 2, so the line stays white. A bearing of
            // 270.5 gives 0.5, under MINIMUM_ANGLE_TO_BE_RED. It is taken the short way round
            // north, so 359.9 and 0.1 give 0.2.
            double angleToBearingMarker = Math.abs(bearing - headingToMarker);
            angleToBearingMarker = Math.min(angleToBearingMarker, 360 - angleToBearingMarker);

            Timber.v("Distance to bearing marker: %s meters. Angle: %s degrees", distance, angleToBearingMarker);

            // Standing 50 m from the target and facing 90 degrees, the line ends 30 m east of the
            // current position.
            LatLng dynamicLatLong = SphericalUtil.computeOffset(currentLatLong, distance * RELATIVE_DYNAMIC_LINE_SIZE, bearing);

            if (dynamicLine == null) {
                PolylineOptions rectOptions = new PolylineOptions()
                        .add(currentLatLong)
                        .add(dynamicLatLong);

                dynamicLine = mMap.addPolyline(rectOptions);
                dynamicLine.setWidth(DYNAMIC_LINE_THICKNESS);
            } else {
                dynamicLine.setPoints(Arrays.asList(currentLatLong, dynamicLatLong));
            }

            if (angleToBearingMarker < MINIMUM_ANGLE_TO_BE_RED) {
                dynamicLine.setColor(Color.RED);
            } else {
                dynamicLine.setColor(Color.WHITE);
            }
        }

        doBearingModeAnimation(newLocation);
    }

    /**
     * Removes both pathfinder lines and the target marker and nulls their fields, so the next use
     * creates them again.
     */
    private void cleanTrackingBearingState() {
        if (dynamicLine != null) {
            dynamicLine.remove();
            dynamicLine = null;
        }

        if (staticLine != null) {
            staticLine.remove();
            staticLine = null;
        }

        removeBearingMarker();
    }

    /**
     * Entering pathfinder mode redraws at once from lastLocation instead of waiting for the next
     * compass reading or fix.
     */
    private void setTrackingBearingState() {
        Utilities.vibrate(100, this);
        setState(MapState.TrackingBearing);
        Toast.makeText(this, "Pathfinder ON", Toast.LENGTH_SHORT).show();
        updateTrackingBearingState(lastLocation);
    }

    /**
     * The marker is draggable so the drag listener can move the static line. Marker clicks
     * recognise it by comparing ids.
     */
    private void addBearingMarker(double latitude, double longitude) {
        bearingMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .draggable(true).icon(BitmapDescriptorFactory.defaultMarker(BEARING_MARKER_HUE)));
        Timber.d("Added bearing marker with id %s", bearingMarker.getId());
    }

    private void removeBearingMarker() {
        if (bearingMarker != null) {
            bearingMarker.remove();
            bearingMarker = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The compass is resumed here and paused in onPause, so its readings follow the visible
        // lifecycle.
        compass.onResume();
        Tracking.startUsage(this);

        // Re-reads refreshOption on each return, so a change made in settings takes effect without
        // recreating the activity; values map as in onCreate.
        int refreshOption = prefs.getInt("refreshOption", 2);

        if (refreshOption == 1) {
            //Fast refresh
            locationDelayDistance = 2;
        } else if (refreshOption == 2) {
            //Balanced refresh
            locationDelayDistance = 6;
        } else {
            //Slow refresh
            locationDelayDistance = 10;
        }

        Log.d("TRACKING SPEED", "" + locationDelayDistance);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Puts the overlay back at the touch position and scale saved in onSaveInstanceState, then
        // lays it out again.
        super.onRestoreInstanceState(savedInstanceState);
        //restore layout
        positionableLayout.setLastTouchX(savedInstanceState.getInt(POSITIONABLE_LAYOUT_LAST_TOUCH_X));
        positionableLayout.setLastTouchY(savedInstanceState.getInt(POSITIONABLE_LAYOUT_LAST_TOUCH_Y));
        positionableLayout.setScaleFactor(savedInstanceState.getFloat(POSITIONABLE_LAYOUT_SCALE_FACTOR));
        positionableLayout.requestLayout();
    }

    @Override
    protected void onPause() {

        // Pathfinder mode is left before pausing, so no lines or target remain while the compass
        // is paused. The camera target and zoom are saved as strings for onCreate's map callback
        // to parse. commit writes them synchronously.
        if (getState() == MapState.TrackingBearing) {
            setState(MapState.Tracking);
            cleanTrackingBearingState();
        }

        compass.onPause();

        Tracking.stopUsage(this);

        //store latest map that the user was in
        SharedPreferences prefs = getSharedPreferences("UserSharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit = prefs.edit();
        if (mMap != null) {
            edit.putString("zoomLevel", String.valueOf(mMap.getCameraPosition().zoom));
            edit.putString("latitude", String.valueOf(mMap.getCameraPosition().target.latitude));
            edit.putString("longitude", String.valueOf(mMap.getCameraPosition().target.longitude));
        }
        edit.commit();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITIONABLE_LAYOUT_LAST_TOUCH_X, positionableLayout.getLastTouchX());
        outState.putInt(POSITIONABLE_LAYOUT_LAST_TOUCH_Y, positionableLayout.getLastTouchY());
        outState.putFloat(POSITIONABLE_LAYOUT_SCALE_FACTOR, positionableLayout.getScaleFactor());
    }

    /**
     * Aims the camera from the fix's position toward the target, so the target lies ahead. The
     * camera is centred between the user and the target and tilted 30 degrees. It is zoomed one
     * level out from the level that fits both points into the map view less 50 pixels each way.
     * The move is animated over one second.
     */
    private void doBearingModeAnimation(Location newLocation) {
        float bearing = (float) SphericalUtil.computeHeading(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), bearingMarker.getPosition());
        CameraPosition currentCameraPosition = mMap.getCameraPosition();
        CameraPosition newPosition = new CameraPosition.Builder(currentCameraPosition).build();

        LatLngBounds newBounds = new LatLngBounds.Builder()
                .include(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()))
                .include(bearingMarker.getPosition()).build();
        float zoom = Utilities.getBoundsZoomLevel(newBounds, getMapFragment().getView().getMeasuredWidth() - 50, getMapFragment().getView().getMeasuredHeight() - 50) - 1;

        LatLng newCenter = newBounds.getCenter();

        newPosition = new CameraPosition.Builder().target(newCenter).tilt(30).zoom(zoom).bearing(bearing).build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(newPosition);
        mMap.animateCamera(update, 1000, null);
    }


    /**
     * Returns an empty Location until the first fix arrives, so callers never get null.
     */
    public Location getLastLocation() {
        return lastLocation != null ? lastLocation : new Location("");
    }

    /**
     * Every fix, pushed or polled, comes through here. An error is offered to the user for
     * resolution when it is a ResolvableApiException; other exception types are dropped through
     * the caught ClassCastException. Null fixes are also dropped.
     */
    @Override
    public void onLocationChange(Location location, Exception exception) {
        if (exception != null) {
            try {
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                resolvable.startResolutionForResult(BaseSearchActivity.this, REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException | ClassCastException e) {
                // Ignore
            }
            return;
        }

        if (location == null) {
            return;
        }

        Util.printDebug("Received location: ", location.toString());

        lastLocation = location;
        locationReceivedCount++;

        refreshTitle();

        if (mapLocationListener != null) {
            mapLocationListener.onLocationChanged(location);
        }

        // Only a fix more than locationDelayDistance meters from the last tracked one can become a
        // track point. With the balanced 6 m setting, a fix 4 m away is skipped and one 7 m away
        // is recorded, if detecting and inside the area. The first fix is compared with an empty
        // Location at 0, 0.
        float distance = location.distanceTo(lastTrackedLocation);

        // lastTrackedLocation advances even when not detecting or outside the area, so distance
        // counts from the last passing fix, not from the last recorded point.
        if (distance > locationDelayDistance) {
            lastTrackedLocation = location;

            if (isDetecting) {
                Point2D[] ptArray = new Point2D[myPoints.size()];
                for (int i = 0; i < myPoints.size(); i++) {
                    LatLng pt = myPoints.get(i);
                    Point2D ptt = new Point2D(pt.latitude, pt.longitude);
                    ptArray[i] = ptt;
                }
                Point2D point2d = new Point2D(location.getLatitude(), location.getLongitude());

                boolean check = Utilities
                        .pnpoly(ptArray.length, ptArray, point2d);
                Log.i("CHECK", String.valueOf(check));
                if (check) {
                    setTrackMarker(new
                            LatLng(location.getLatitude(),
                            location.getLongitude()));

                }
            }
        }

        // The camera jumps to the user at zoom 18 only for the first fix after
        // startReceivingLocationUpdates resets the flag.
        if (!receivedFirstLocation) {
            // For first location update, we want to move the camera.
            receivedFirstLocation = true;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 18));
        }

        if (getState() == MapState.TrackingBearing) {
            updateTrackingBearingState(location);
        }
    }

    private void refreshTitle() {
    }

    private boolean receivedFirstLocation = false;

    /**
     * Registers this activity as the location service's listener. It starts a loop that, every
     * locationDelay milliseconds, asks the service's client for its last location and feeds it to
     * onLocationChange. The loop reposts itself only while permission is granted, so losing both
     * location permissions ends it; onDestroy removes pending runs.
     */
    private void startReceivingLocationUpdates() {
        receivedFirstLocation = false;
        app.locationService.locationUpdateListener = this;
        locationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getHighAccuracyMode();
                int permissionCheckFine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int permissionCheckCoarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (permissionCheckFine == PackageManager.PERMISSION_GRANTED || permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
                    app.locationService.locationClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    onLocationChange(location, null);
                                }
                            });
                    locationHandler.postDelayed(this, locationDelay);
                }
            }
        }, locationDelay);
    }

    /**
     * On KitKat and later, reports whether the system location mode is high accuracy, giving false
     * if the setting cannot be read. On older versions, reports whether any location provider is
     * allowed.
     */
    private boolean getHighAccuracyMode()
    {
        int locationMode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
        else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    private void stopReceivingLocationUpdates() {
        Timber.d("Stop receiving location updates..");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopReceivingLocationUpdates();
    }

    /**
     * True for a new search. It enables area drawing and vertex dragging, removes chooseMap, and
     * draws wider track segments. False removes start and lets the menu helpers enable or disable
     * chooseMap.
     */
    protected abstract boolean isNewSearch();

    @Override
    protected void onDestroy() {
        // This releases the wake lock taken in onCreate, stops the compass subscription and ends
        // the location polling and updates started in startReceivingLocationUpdates.
        wakeLock.release();
        subscriptionHandler.unsubscribe();
        locationHandler.removeCallbacksAndMessages(null);
        // Detaches only if the service still points at this activity, so a newer instance that
        // registered since then keeps receiving fixes.
        if (app.locationService.locationUpdateListener == this) {
            app.locationService.locationUpdateListener = null;
        }
        super.onDestroy();
    }

    /**
     * Both finding ids share one dialog from the subclass; findingManual, set before showDialog,
     * tells the two apart.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ADD_FINDING_MANUAL:
            case ADD_FINDING_AUTOMATIC:
                return createSetFindingDialog();

            case RESUME_DIALOG:
            case START_SEARCH_DIALOG:
            case STOP_SEARCH_DIALOG:
            default:
                return null;
        }
    }

    /**
     * Visit number stored on each track point and used for its icon when no custom colour is set;
     * getVisitColorIcon needs it to be 1 or more.
     */
    protected abstract int getCurrentVisit();

    protected abstract Dialog createSetFindingDialog();

    /**
     * While detecting, a resumed search's map choice is locked and the finding and manual-tracking
     * items are enabled; setStopDetectingMenuState reverses both.
     */
    protected void setStartDetectingMenuState() {
        if (!isNewSearch()) {
            myMenu.findItem(R.id.chooseMap).setEnabled(false);
        }

        myMenu.findItem(R.id.addFinding).setEnabled(true);
        myMenu.findItem(R.id.manualTracking).setEnabled(true);
    }

    protected void setStopDetectingMenuState() {
        // re-enable map choice, disable finding and manual tracking
        if (!isNewSearch()) {
            myMenu.findItem(R.id.chooseMap).setEnabled(true);
        }

        myMenu.findItem(R.id.addFinding).setEnabled(false);
        myMenu.findItem(R.id.manualTracking).setEnabled(false);
    }

    /**
     * Leaving manual tracking re-enables detecting and finding; setStartTrackingMenuState below
     * disables them and, for resumed searches, the map choice.
     */
    protected void setStopTrackingMenuState() {
        // re-enable detecting control options
        myMenu.findItem(R.id.detecting).setEnabled(true);
        myMenu.findItem(R.id.addFinding).setEnabled(true);
    }

    protected void setStartTrackingMenuState() {
        // disable detecting controls
        if (!isNewSearch()) {
            myMenu.findItem(R.id.chooseMap).setEnabled(false);
        }
        myMenu.findItem(R.id.detecting).setEnabled(false);
        myMenu.findItem(R.id.addFinding).setEnabled(false);
    }

    /**
     * Leaving is refused while detecting, so tracking must be stopped from the menu first.
     */
    @Override
    public void onBackPressed() {
        // can only exit if not detecting
        if (!isDetecting) {
            finish();
        } else {
            Toast.makeText(this,
                    com.gartalin.app.tectotrak.R.string.activity_base_search_exit_before_recording_ended_warning_toast_text, Toast.LENGTH_LONG)
                    .show();
        }
    }

    // Marker bitmaps of a resumed search
    Bitmap resumeBitmap;
    Bitmap oldTrackBitmap;

    /**
     * Only RESULT_OK results get past this point, so every request code below is handled under
     * that condition. Codes 1 and 2 hand off to Utilities crop helpers, REQUEST_CHECK_SETTINGS
     * restarts location updates, and the overlay crop shows the returned file. Codes 291 and 294
     * feed the image chooser, and the finding crop code stores the photo on the current finding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // see if the request was successful
        if (resultCode != RESULT_OK) {
            Timber.w("Activity result for requestCode %s was not RESULT_OK: %s", requestCode, resultCode);
            return;
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Timber.d("Request gallery..");
                    Utilities.cropGalleryImage(BaseSearchActivity.this, data);
                    break;

                case 2:
                    Timber.d("Start crop image..");
                    Utilities.startCropImage(BaseSearchActivity.this);

                    if (!isNewSearch()) {
                        Toast.makeText(this,
                                "Please create a thumbnail for the finds record list",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_CHECK_SETTINGS:
                    if (resultCode == RESULT_OK) {
                        // All required changes were successfully made
                        app.locationService.addLocationUpdates();
                    }
                    break;
                case REQUEST_CODE_OVERLAY_IMAGE_URI:
                    //user pressed cropping after choosing image
                    Uri uri = data.getData();

                    imageOverlay = new File(uri.getPath());
                    activateOverlay(uri);
                    break;
            }
        }

        if (resultCode == RESULT_OK
                && (requestCode == 291 || requestCode == 294)) {

            // If the chooser manager is missing when the result arrives, a new one is built for
            // the same request code with the activity as listener, so the image then takes the
            // finding-photo path.
            if (imageChooserManager == null) {
                if (requestCode == 291) {
                    imageChooserManager = new ImageChooserManager(this, 291, false);
                } else {
                    imageChooserManager = new ImageChooserManager(this, 294, false);
                }
                imageChooserManager.setImageChooserListener(this);
            }
            imageChooserManager.submit(requestCode, data);
        }

        // The cropped photo's path is saved onto the current find and written to the database. For
        // a manual finding, the user is then told how to place its marker.
        if (requestCode == CropImageActivity.CROP_REQUESTED_RESULT_CODE && resultCode == RESULT_OK) {
            try {
                File fileToSend = new File(data.getData().getPath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        find.findingImage = fileToSend.getAbsolutePath();
                        Timber.d("Saving image into Find %s", find);
                        database.open();
                        database.updateFinding(find);
                        database.close();

                        if (findingManual) {
                            Toast.makeText(BaseSearchActivity.this,
                                    "Touch screen to place marker. Hold marker down and drag to position", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } catch (Exception e) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseSearchActivity.this, "An error has occurred while parsing image", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, "An error has occurred, while saving the image", Toast.LENGTH_LONG).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the overlay image and disables the import item, so only one overlay is shown at a
     * time. It shows the overlay controls and turns off the map's compass, zoom controls, zoom
     * gestures and my-location button. It also hides the map-type toggle. deactivateOverlay undoes
     * each step; mMap and myMenu must already exist.
     */
    final void activateOverlay(Uri imageUri) {
        positionableLayout.setVisibility(View.VISIBLE);
        ((ImageView) positionableLayout.getChildAt(0)).setImageURI(imageUri);
        myMenu.findItem(R.id.it_base_search_import_overlay).setEnabled(false);
        overlayControlsContainer.setVisibility(View.VISIBLE);

        UiSettings mUiSettings = mMap.getUiSettings();
        mUiSettings.setCompassEnabled(false);
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setZoomGesturesEnabled(false);
        mUiSettings.setMyLocationButtonEnabled(false);
        toggleMapType.setVisibility(View.INVISIBLE);
    }

    /**
     * A locked overlay is first unlocked by clicking the lock button, so that listener re-enables
     * map gestures and resets the icon before the overlay is hidden. The user then chooses whether
     * to keep the image file; "no" deletes it.
     */
    private void deactivateOverlay() {
        if (overlayLocked) {
            ImageButton ib_lock_unlock_overlay = overlayControlsContainer.findViewById(R.id.ib_base_search_activity_lock_unlock_overlay);
            ib_lock_unlock_overlay.performClick();
        }
        positionableLayout.setVisibility(View.INVISIBLE);
        ((ImageView) positionableLayout.getChildAt(0)).setImageURI(null);
        myMenu.findItem(R.id.it_base_search_import_overlay).setEnabled(true);
        overlayControlsContainer.setVisibility(View.INVISIBLE);

        UiSettings mUiSettings = mMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        toggleMapType.setVisibility(View.VISIBLE);

        //ask user to save overlay
        new AlertDialog.Builder(this)
                .setMessage(R.string.st_base_search_activity_save_overlay_dialog_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    Log.d(BaseSearchActivity.class.getSimpleName(), " deleting layer ");
                    imageOverlay.delete();
                    imageOverlay = null;
                })
                .create()
                .show();
    }

    int trackIcon;

    /**
     * The track icon comes from the custom colour when one was chosen, otherwise from the visit
     * number, sized by the same zoom buckets as the camera listener. The marker and its drawable
     * go onto the parallel lists, a black segment links it to the previous track point, and the
     * point is saved. With a custom colour, the colour is stored against the new track id.
     */
    protected void setTrackMarker(LatLng latLng) {
        trackIcon = BaseSearchActivity.getVisitColorIcon(
                hasCustomTrackColor() ? getCustomTrackColor() : getCurrentVisit());

        int currentZoom = (int) mMap.getCameraPosition().zoom;

        int smallSize = 10;

        if (currentZoom < 5) {
            smallSize = 1;
        } else if (currentZoom > 5 && currentZoom < 10) {
            smallSize = 10;
        } else if (currentZoom > 10 && currentZoom < 14) {
            smallSize = 15;
        } else if (currentZoom > 14 && currentZoom < 17) {
            smallSize = 30;
        } else if (currentZoom > 17) {
            smallSize = 45;
        } else {
            smallSize = currentZoom + 2;
        }

        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                                BitmapFactory.decodeResource(getResources(), trackIcon), smallSize, smallSize, false))));
        markers.add(marker);
        markersColors.add(trackIcon);

        TrackingClass track = new TrackingClass();
        track.areaId = area.id;
        track.latitude = latLng.latitude;
        track.longitude = latLng.longitude;
        track.visitNumber = getCurrentVisit();

        // Segments are 2 pixels wide in new searches and 1 in resumed ones; the first point of a
        // session gets no segment.
        if (tracks.size() > 0) {
            mMap.addPolyline(new PolylineOptions()
                    .add(new LatLng(tracks.get(tracks.size() - 1).latitude, tracks.get(tracks.size() - 1).longitude))
                    .add(latLng).color(Color.BLACK).width(isNewSearch() ? 2 : 1));
        }

        tracks.add(track);

        database.open();
        long trackId = database.addTracking(track);
        if (hasCustomTrackColor()) {
            TrackColorDatabase.get(this).setColor(area.id, trackId, getCustomTrackColor());
        }
        database.close();
    }

    /**
     * customTrackColor holds -1 until a colour is chosen; the dialog numbers colours from 1, so
     * any chosen value counts as set.
     */
    protected boolean hasCustomTrackColor() {
        return customTrackColor != CUSTOM_COLOR_NONE;
    }

    private static final int CUSTOM_COLOR_NONE = -1;
    private int customTrackColor = CUSTOM_COLOR_NONE;

    protected int getCustomTrackColor() {
        return customTrackColor;
    }

    protected void setCustomTrackColor(int customTrackColor) {
        this.customTrackColor = customTrackColor;
    }

    private interface TrackColorListener {
        void onColorSelected(int newColor);
    }

    /**
     * The 15 track icons, in the order getVisitColorIcon indexes and the colour dialog numbers
     * them.
     */
    private static final int[] drawables = new int[]{R.drawable.etrack_marker,
            R.drawable.etrack_marker_orange_2, R.drawable.etrack_marker_yellow_3,
            R.drawable.etrack_marker_green_4, R.drawable.etrack_marker_torquoise_5,
            R.drawable.etrack_marker_blue_6,
            R.drawable.etrack_marker_light_blue_7,
            R.drawable.etrack_marker_lilac_8,
            R.drawable.etrack_marker_purple_9,
            R.drawable.etrack_marker_pink_10,
            R.drawable.etrack_marker_black_11,
            R.drawable.etrack_marker_blackarrow_13,
            R.drawable.etrack_marker_blackarrow_14,
            R.drawable.etrack_marker_blackwhite_15,
            R.drawable.etrack_marker_white_12};

    /**
     * Maps a 1-based visit or colour number onto the 15 icons, wrapping round: 1 gives the first,
     * 15 the last and 16 the first again. Java's remainder keeps the sign, so the argument must be
     * at least 1.
     */
    public static int getVisitColorIcon(int totalVisits) {
        return drawables[(totalVisits - 1) % drawables.length];
    }

    /**
     * Adds a red marker titled with its index in areaArray; the first vertex is not draggable, and
     * the drag hint appears when the second is placed. From the second vertex on, a green edge to
     * previousPt joins polyArray, and the camera follows. Callers add to areaArray before calling
     * and update previousPt afterwards.
     */
    private void setArea(LatLng newMarker) {
        boolean draggable = areaArray.size() != 1 ? true : false;

        if (areaArray.size() == 2) {
            Toast.makeText(this, "Long click on the marker to drag it elsewhere",
                    Toast.LENGTH_SHORT).show();
        }

        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(newMarker)
                .title(String.valueOf(areaArray.size() - 1))
                .draggable(draggable)
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_RED)));


        Polyline poly = null;
        if (areaArray.size() > 1) {
            poly = mMap.addPolyline(new PolylineOptions().add(newMarker).add(previousPt)
                    .color(Color.GREEN).width(DYNAMIC_LINE_THICKNESS));
            polyArray.add(poly);
        }

        markerArray.add(marker);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(newMarker));
    }

    /**
     * Adds a finding marker titled with the name part before "|", the same key the drag handler
     * matches on, with its coordinates as the snippet. The size follows the finding-icon zoom
     * buckets, and observer decides whether it can be dragged.
     */
    protected void setMarker(final LatLng latLng, boolean observer) {
        Coordinate co;
        co = new Coordinate(latLng);

        int sizeFind = 25;
        int currentZoom = (int) mMap.getCameraPosition().zoom;

        if (currentZoom < 5) {
            // keep the default size
        } else if (currentZoom > 5 && currentZoom < 10) {
            sizeFind = 40;
        } else if (currentZoom > 10 && currentZoom < 14) {
            sizeFind = 58;
        } else if (currentZoom > 14 && currentZoom < 17) {
            sizeFind = 70;
        } else if (currentZoom > 17) {
            sizeFind = 90;
        } else {
            sizeFind = 25 + currentZoom;
        }

        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                .title(find.name.split("\\|")[0]).snippet(String.valueOf(co.print()))
                .draggable(observer).icon(BitmapDescriptorFactory.
                        fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.
                                decodeResource(getResources(), R.drawable.marker), sizeFind, sizeFind, false))));
        findingMarkers.add(marker);
    }

    /**
     * Shows a cancelable message with a single OK button that closes it.
     */
    public void displayAlert(String message, String title) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(
                BaseSearchActivity.this);
        builder.setMessage(message).setTitle(title).setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.show();
    }

    /**
     * Both grids share one adapter of colours numbered 1 to 15. A new-track pick stores the
     * adapter item, whose id is that number. An old-track pick builds a TrackColor from the
     * drawable at that position, so its id is a resource.
     */
    protected void showCustomTrackColorDialog(TrackColorListener listener) {

        // prepare the dialog box
        @SuppressLint("InflateParams") View innerView = getLayoutInflater().inflate(R.layout.color_track_dialog_layout, null);

        LinearLayout linearLayout = (LinearLayout) innerView.findViewById(R.id.oldTrackColorLayout);
        GridView newTrackColorGrid = (GridView) innerView.findViewById(R.id.newTrackColorGridView);
        newTrackColorGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        GridView oldTrackColorGrid = (GridView) innerView.findViewById(R.id.oldTrackColorGridView);
        oldTrackColorGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);


        final Button trackStartBtn = (Button) innerView.findViewById(R.id.trackStartBtn);


        MaterialDialog.Builder builder = new MaterialDialog.Builder(BaseSearchActivity.this);
        builder.title("Select track colour")
                .customView(innerView, true)
                .cancelable(true);
        final CustomTrackColorAdapter adapter = new CustomTrackColorAdapter(this);


        int index = 0;
        for (int i : drawables) {
            // numbering starts at 1
            adapter.add(new CustomTrackColorAdapter.TrackColor(++index));
        }

        // The old-track section is shown only when ResumeSearch holds previous marker options.
        if (ResumeSearch.sMarkerOptionsArrayList == null || ResumeSearch.sMarkerOptionsArrayList.size() == 0) {
            linearLayout.setVisibility(View.GONE);
        }

        newTrackColorGrid.setAdapter(adapter);
        oldTrackColorGrid.setAdapter(adapter);


        newTrackColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                newTrackColorItem = adapter.getItem(position);
            }
        });

        oldTrackColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                oldTrackColorItem = new CustomTrackColorAdapter.TrackColor(drawables[position]);
            }
        });

        trackStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start needs a new-track colour. If an old-track colour was picked and previous
                // markers exist, their options get the old-track icon and saved markers are
                // rescaled with the zoom buckets. The listener then gets the colour number, the
                // button is locked, and the dialog closes a second later.
                if (newTrackColorItem != null) {


                    if (oldTrackColorItem != null && ResumeSearch.sMarkerOptionsArrayList != null &&
                            ResumeSearch.sMarkerOptionsArrayList.size() > 0) {
                        for (int i = 0; i < ResumeSearch.sMarkerOptionsArrayList.size(); i++) {

                            ResumeSearch.sMarkerOptionsArrayList.get(i).getMarkerOptions().icon(
                                    BitmapDescriptorFactory.fromResource(oldTrackColorItem.id));
                            if (mMap == null) {
                                Toast.makeText(BaseSearchActivity.this, "Map null", Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (ResumeSearch.savedPreviousMarkers != null) {

                            int currentZoom = (int) mMap.getCameraPosition().zoom;

                            int smallSize = 1;

                            if (currentZoom < 5) {
                                smallSize = 1;
                            } else if (currentZoom > 5 && currentZoom < 10) {
                                smallSize = 10;
                            } else if (currentZoom > 10 && currentZoom < 14) {
                                smallSize = 15;
                            } else if (currentZoom > 14 && currentZoom < 17) {
                                smallSize = 30;
                            } else if (currentZoom > 17) {
                                smallSize = 45;
                            } else {
                                smallSize = currentZoom + 2;
                            }

                            oldTrackBitmap = BitmapFactory.decodeResource(getResources(), oldTrackColorItem.id);
                            Bitmap scalledOldTrackBitmap = Bitmap.createScaledBitmap(oldTrackBitmap, smallSize, smallSize, false);
                            for (int i = 0; i < ResumeSearch.savedPreviousMarkers.size(); i++) {
                                ResumeSearch.savedPreviousMarkers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(scalledOldTrackBitmap));
                            }
                        }
                    }

                    // update the colour
                    showPathFinderToast();
                    listener.onColorSelected(newTrackColorItem.id);

                    //Disable button
                    trackStartBtn.setText("Recording");
                    trackStartBtn.setEnabled(false);
                    trackStartBtn.setBackgroundResource(R.drawable.track_choice_btn_red);

                    // Hide the dialog after a short wait
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // customColorDialog is assigned by builder.show() at the end of this
                            // method, before this delayed dismissal runs.
                            if (customColorDialog != null) {
                                customColorDialog.dismiss();
                            }
                        }
                    }, 1000);
                } else {
                    Toast.makeText(BaseSearchActivity.this, "Please select a track colour", Toast.LENGTH_LONG).show();
                }
            }

            private void showPathFinderToast() {
                final Toast pathFinderToast;
                pathFinderToast = Toast.makeText(BaseSearchActivity.this, R.string.pathfinder_text, Toast.LENGTH_LONG);

                // The pathfinder hint is shown again on each one-second tick for eight seconds,
                // keeping it up longer than one long toast, and then cancelled.
                CountDownTimer countDownTimer = new CountDownTimer(8000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        pathFinderToast.show();
                    }

                    @Override
                    public void onFinish() {
                        pathFinderToast.cancel();
                    }
                };

                pathFinderToast.show();

                countDownTimer.start();
            }
        });

        customColorDialog = builder.show();

    }

    // Override the onRequestPermissionsResult method
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result, the storage permission, is checked. The camera choice opens the
        // chooser with code 294 and the archive choice with 291; both return through
        // onActivityResult to this activity as listener.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (shouldSelectCamera) {
                imageChooserManager = new ImageChooserManager(this, 294, false);
            } else {
                imageChooserManager = new ImageChooserManager(this, 291, false);
            }

            imageChooserManager.setImageChooserListener(this);
            try {
                imageChooserManager.choose();
            } catch (Exception e) {
                Toast.makeText(this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Archive and Camera both request storage and camera permission and record the pick in
     * shouldSelectCamera for onRequestPermissionsResult. No just closes the dialog, which is
     * dismissed after any choice.
     */
    public void doTakePictureOfRecord(final BaseSearchActivity activity) {

        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(activity);

        // shows the choices of where to choose the image
        final String[] items = new String[]{"Archive", "Camera", "No"};
        builder.setTitle("Record an image?");
        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:
                                shouldSelectCamera = false;
                                ActivityCompat.requestPermissions(BaseSearchActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                break;
                            case 1:
                                shouldSelectCamera = true;
                                ActivityCompat.requestPermissions(BaseSearchActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                break;
                            case 2:
                                dialog.dismiss();
                                break;
                        }


                        dialog.dismiss();
                    }
                });
        // creates the dialog
        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * The picked photo goes to the crop screen for a 4:3 crop saved under "Finds". The crop
     * returns under CROP_REQUESTED_RESULT_CODE, where onActivityResult stores it on the current
     * finding. A null image gives an error toast.
     */
    @Override
    public void onImageChosen(final ChosenImage image) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (image != null) {
                    Uri imageUri = Uri.fromFile(new File(image.getFilePathOriginal()));

                    Intent intent = new Intent(BaseSearchActivity.this, CropImageActivity.class);
                    intent.setData(imageUri);
                    intent.setAction(CropImageActivity.ACTION_CROP_AND_RETURN_FILE_URI);
                    intent.putExtra(CropImageActivity.EXTRA_DATA_CROP_MODE, CropImageView.CropMode.RATIO_4_3);
                    intent.putExtra(CropImageActivity.EXTRA_DATA_SAVE_DIRECTORY_NAME, "Finds");

                    startActivityForResult(intent, CropImageActivity.CROP_REQUESTED_RESULT_CODE);
                } else {
                    Toast.makeText(BaseSearchActivity.this,
                            "An error has occurred while parsing image", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onError(final String reason) {
        // The chooser may report from its own thread, so the reason is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseSearchActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onImagesChosen(final ChosenImages images) {
    }

    /**
     * Intialize the service
     */
    public void startService() {
        // From Android 8 on, the service is started as a foreground service, which must then call
        // startForeground itself; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, ConnectionService.class));
        else
            startService(new Intent(this, ConnectionService.class));
    }

    /**
     * Stops the service through mService; any exception, including one from a null mService, is
     * swallowed.
     */
    public void stopService() {
        try {
            mService.stopForeground(true);
            mService.stopSelf();
        } catch (Exception e) {
        }
    }
}
