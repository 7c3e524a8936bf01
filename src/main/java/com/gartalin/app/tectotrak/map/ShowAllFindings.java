/*
 * Shows every finding that has an image on a satellite map, clustered by position, and opens
 * detail screens when the user taps. onCreate loads all findings from the database and requests
 * the map. When onMapReady arrives, it sets up the ClusterManager and only then adds the items,
 * because addItems uses the manager. Taps travel from the map to the ClusterManager, which calls
 * this activity's cluster callbacks. Those callbacks hand the chosen cluster or finding to
 * MyApplication before starting the next activity.
 */
package com.gartalin.app.tectotrak.map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.gartalin.app.tectotrak.FullImageActivity;
import com.gartalin.app.tectotrak.MyApplication;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.ArrayList;

public class ShowAllFindings extends FragmentActivity implements
        ClusterManager.OnClusterClickListener<FindingClass>, ClusterManager.OnClusterInfoWindowClickListener<FindingClass>,
        ClusterManager.OnClusterItemClickListener<FindingClass>, ClusterManager.OnClusterItemInfoWindowClickListener<FindingClass>,
        OnMapReadyCallback {

    private ArrayList<FindingClass> finding;
    private PADatabaseAdapter mDbHelper;

    private GoogleMap mMap;
    private ClusterManager<FindingClass> mClusterManager;
    /**
     * Kept as a field, so every point that addItems includes widens the same bounds.
     */
    private LatLngBounds.Builder builder = new LatLngBounds.Builder();

    private void setUpMapIfNeeded() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        // The map arrives later through onMapReady, which is where clustering and the items are
        // set up.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_findings);

        mDbHelper = new PADatabaseAdapter(this);
        setUpMapIfNeeded();
        // The adapter is opened only for this single query and is closed straight after it.
        mDbHelper.open();
        finding = mDbHelper.getAllFindings();
        mDbHelper.close();
        mDbHelper = new PADatabaseAdapter(this);
    }

    /**
     * Must run after mMap is set, because the manager and the renderer are both built around it.
     */
    private void setUpCluster() {
        mClusterManager = new ClusterManager<>(this, mMap);
        FindingsRenderer findingsRenderer = new FindingsRenderer(this, mMap, mClusterManager);
        mClusterManager.setRenderer(findingsRenderer);

        // re-cluster only when the zoom level changes
        final CameraPosition[] mPreviousCameraPosition = {null};
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition position = mMap.getCameraPosition();
                if (mPreviousCameraPosition[0] == null || mPreviousCameraPosition[0].zoom != position.zoom) {
                    mPreviousCameraPosition[0] = mMap.getCameraPosition();
                    mClusterManager.cluster();
                }
            }
        });
        // Marker and info-window clicks go to the ClusterManager, which passes them on to the four
        // callbacks registered below on this activity.
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

    }

    /**
     * Only findings with a non-empty image are added. The camera move waits for the map to load
     * because newLatLngBounds needs the map's size; 50 is the padding in pixels around the bounds.
     */
    private void addItems() {

        final LatLngBounds bounds;
        boolean hasItems = false;
        for (FindingClass find: finding) {

            if (find.findingImage.equals("")) continue;
            mClusterManager.addItem(find);
            builder.include(find.getPosition());
            hasItems = true;
        }
        // the bounds builder needs at least one point
        if (!hasItems) return;
        bounds = builder.build();
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            }
        });

    }

    @Override
    public boolean onClusterClick(Cluster<FindingClass> cluster) {
        // Show a toast with some info when the cluster is clicked.
        String firstName = cluster.getItems().iterator().next().name;
        // The toast names the first item the cluster's iterator yields, for example "5 (including
        // X)".
        Toast.makeText(this, cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();
        // Only clusters of two or more open the list screen; the cluster is handed over through
        // MyApplication rather than through the intent.
        if (cluster.getItems().size() > 1) {
            ((MyApplication) getApplication()).setSelectedCluster(cluster);
            Intent intent = new Intent(this, ClusterViewActivity.class);
            startActivity(intent);
        }
        // Returning true marks the click as handled, so the map does not apply its default marker
        // behavior.
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(FindingClass finding) {
    }

    /**
     * Opens the single finding full screen by passing a one-item list through MyApplication with
     * position 0. Returning false also lets the map run its default marker handling.
     */
    @Override
    public boolean onClusterItemClick(FindingClass finding) {
        ArrayList<FindingClass> findingclass = new ArrayList<>();
        findingclass.add(finding);
        ((MyApplication) getApplication()).setSelectedClusterFindings(findingclass);

        Intent intent = new Intent(this, FullImageActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("custom", true);
        startActivity(intent);

        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<FindingClass> cluster) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The location layer, button and compass are enabled only when both fine and coarse
        // location are granted; without them the map still shows the findings.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setCompassEnabled(true);
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // setUpCluster must come before addItems, which adds items to mClusterManager.
        setUpCluster();
        addItems();

    }
}
