/*
 * Handles the screen for drawing a new search area and recording finds inside it, using the map,
 * marker lists, database and state inherited from BaseSearchActivity. The Start menu item moves
 * the screen from None to SettingArea through a naming dialog, and in SettingArea it offers
 * finalizing through a confirmation dialog. Yes saves the polygon and moves to AreaSet, while No
 * discards it. While points are being placed, Back removes the last point and its marker and line.
 * Once an area exists, the finding dialog names a find and either stores it at the current fix, if
 * that fix lies inside the polygon, or leaves it for manual placement by touch.
 */
package com.gartalin.app.tectotrak;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.models.AreaClass;
import com.gartalin.app.tectotrak.models.AreaMarkClass;
import com.gartalin.app.tectotrak.models.FindingClass;
import com.gartalin.app.tectotrak.util.Flavor;
import com.gartalin.app.tectotrak.util.Intents;

import java.util.ArrayList;

import math.geom2d.Point2D;

public class NewSearch extends BaseSearchActivity {

	Activity ac; // Class context

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.start) {

			// In SettingArea the item finalizes, but only with at least three points, the fewest
			// that enclose an area. If no point list exists the state is reset to None instead.
			if (getState() == MapState.SettingArea) {

				if (areaArray != null) {

					if (areaArray.size() > 2) {
						stopAreaTracking();
					} else {
						Toast.makeText(NewSearch.this,
								"Please Add one more Marker", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					setState(MapState.None);
					item.setTitle("Set area markers");
				}
			} else {
				{
					// Starting a fresh area wipes everything drawn and the cached polyline and
					// marker handles before the naming or limit dialog is shown.
					mMap.clear();
					polyArray.clear();
					markerArray.clear();
				}

				startAreaTracking();
			}

		}
		// The base handler is called for every item, including Start after it has been handled
		// here.
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Undo needs at least two points because the line being removed joins the last point to
		// the one before it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& getState() == MapState.SettingArea && areaArray != null
				&& areaArray.size() > 1) {

			AreaMarkClass amc = areaArray.get(areaArray.size() - 2);

			previousPt = new LatLng(amc.getLatitude(), amc.getLongitude());

			polyArray.get(areaArray.size() - 2).remove();
			polyArray.remove(areaArray.size() - 2);
			areaArray.remove(areaArray.size() - 1);
			myPoints.remove(myPoints.size() - 1);
			markerArray.get(areaArray.size()).remove();
			markerArray.remove(areaArray.size());

			// Returning without calling super.onKeyDown keeps this Back press from reaching the
			// default back handling, so it only undoes the point.
			return false;
		}
		return super.onKeyDown(keyCode, event);

	}

	private void startAreaTracking() {
		// Trial builds at or above the configured area count show the upgrade dialog in place of
		// the naming dialog.
		if (Flavor.isTrial() && getAreasCount() >= BuildConfig.AREA_LIMIT)
			createAreaLimitDialog(BuildConfig.AREA_LIMIT).show();
		else
			showDialog(11);
	}

	private void stopAreaTracking() {
		showDialog(STOP_SEARCH_DIALOG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Toast.makeText(NewSearch.this, R.string.new_search_options_in_menu_toast_text, Toast.LENGTH_LONG).show();

		ac = this;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case START_SEARCH_DIALOG:
			return createStartSearchDialog();
		case STOP_SEARCH_DIALOG:
			return createStopSearchDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	

	private Dialog createAreaLimitDialog(int maxLimit) {
		// Negative is the upgrade button that opens the store listing; positive only dismisses.
		MaterialDialog alert = new MaterialDialog.Builder(this)
				.title("Trial version is limited to " + maxLimit + " areas")
				.content(R.string.new_search_area_limit_dialog, maxLimit)
				.negativeText(getString(R.string.go_pro_text))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNegative(MaterialDialog dialog) {
						startActivity(Intents
								.makePlayStoreLink("com.gartalin.app.tectotrak"));
					}
				}).positiveText(android.R.string.ok).cancelable(true).build();
		return alert;
	}

	private int getAreasCount() {
		// The database is opened and closed around each query, here and in the dialogs below.
		database.open();
		int areasCount = database.getAllAreas().size();
		database.close();
		return areasCount;
	}

	private Dialog createStartSearchDialog() {
		AlertDialogWrapper.Builder alert = new AlertDialogWrapper.Builder(this);

		alert.setTitle("Enter a name for the new search area");

		final EditText input = new EditText(this);
		input.setSingleLine(true);

		alert.setView(input);

		input.requestFocus();

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				database.open();
				ArrayList<AreaClass> areas = database.getAllAreas();
				database.close();

				boolean check = true;

				// Names are compared exactly, so case differs and surrounding spaces count. The
				// loop checks every stored area with no early exit.
				for (int q = 0; q < areas.size(); q++) {

					if (areas.get(q).name.equals(input.getText().toString()))
						check = false;
				}

				if (!check) {

					displayAlert(
							"An area with that name already exists. Please choose another.",
							"Error");

				} else {

					// A fresh AreaClass with only its name starts the drawing phase; isFirstTime
					// is set here and cleared again by both buttons of the stop dialog.
					area = new AreaClass();
					area.setName(input.getText().toString());
					setState(MapState.SettingArea);
					isFirstTime = true;
					dialog.dismiss();
					startAreaFunc();
				}

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

			}
		});

		return alert.create();
	}

	private Dialog createStopSearchDialog() {
		AlertDialogWrapper.Builder alert = new AlertDialogWrapper.Builder(this);

		alert.setTitle("Are you sure you want to save this search area?");

		alert.setCancelable(true);

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Closes the outline by joining the last placed point back to the first.
				mMap.addPolyline(new PolylineOptions().add(firstPt)
						.add(previousPt).color(Color.GREEN).width(6));

				setState(MapState.AreaSet);

				database.open();
				boolean check = database.addArea(area, areaArray);
				database.close();
				isFirstTime = false;

				myMenu.findItem(R.id.start).setTitle("Start Area");

				// The camera flies over 4 s to the first vertex at zoom 18, rotated 90 degrees and
				// tilted 30.
				CameraPosition camPos = new CameraPosition.Builder()
						.target(new LatLng(areaArray.get(0).getLatitude(),
								areaArray.get(0).getLongitude())).zoom(18)
						.bearing(90).tilt(30).build();

				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos),
						4000, null);

				// Detecting is enabled, Start is disabled and markers are locked whether or not
				// addArea succeeded; check only decides between a new empty findingArray and the
				// error alert.
				stopAreaFunc();

				for (int w = 0; w < markerArray.size(); w++)
					markerArray.get(w).setDraggable(false);

				if (check) {

					findingArray = new ArrayList<FindingClass>();
				} else {
					displayAlert("An unknown error has occurred", "Error");
				}
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Answering No drops the collected points, their markers and lines and starts a blank
				// AreaClass; Start then begins a new area.
				isFirstTime = false;
				area = new AreaClass();
				areaArray.clear();
				myPoints.clear();
				mMap.clear();
				polyArray.clear();
				markerArray.clear();

				myMenu.findItem(R.id.start).setTitle("Start Area");
				
				setState(MapState.None);

			}
		});

		return alert.create();
	}

	@Override
	protected Dialog createSetFindingDialog() {
		AlertDialogWrapper.Builder alert = new AlertDialogWrapper.Builder(this);
		alert.setTitle("Name and details of your find");

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.add_findings_name_layout, null);

		final EditText inputName = (EditText) view
				.findViewById(R.id.findingName);
		final EditText inputDescription = (EditText) view
				.findViewById(R.id.findingDescription);

		alert.setView(view);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Only the name must be non-empty. It is stored together with the description,
				// split by "|": "Coin" and "silver" give "Coin|silver", and an empty description
				// gives "Coin|".
				if (TextUtils.isEmpty(inputName.getText().toString()) != true) {

					find = new FindingClass();
					find.name = inputName.getText().toString()
							+ "|"
							+ inputDescription.getText().toString();

					dialog.dismiss();
					// The picture step is started before the marker is placed, on both the
					// automatic and the manual path.
					doTakePictureOfRecord(NewSearch.this);

					// Automatic placement uses the current fix; otherwise findingManual stays set
					// and the marker is placed by a later touch.
					if (!findingManual) {

						setMarkerCurrentLocation();
					} else {

						Toast.makeText(
								NewSearch.this,
								"Touch screen to place marker. Hold marker down and drag to position",
								Toast.LENGTH_LONG).show();
					}

				} else {
					displayAlert("Name can't be empty.", "Error");
				}

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

			}
		});

		return alert.create();
	}

	// Add a finding to the current location
	private void setMarkerCurrentLocation() {

		// The presence check reads the service's location, but the coordinates come from the
		// inherited getLastLocation.
		if (app.locationService.getLocation() != null) {

			double lat = getLastLocation().getLatitude();
			double lng = getLastLocation().getLongitude();

			// Vertices are built as (latitude, longitude) and the tested point uses the same
			// order, so the axes match inside pnpoly.
			Point2D points[] = new Point2D[myPoints.size()];

			for (int i = 0; i < myPoints.size(); i++) {
				LatLng localPoint = myPoints.get(i);
				points[i] = new Point2D(localPoint.latitude,
						localPoint.longitude);
			}

			boolean result = Utilities.pnpoly(points.length, points,
					new Point2D(lat, lng));

			Log.i("CHECK", String.valueOf(result));

			// Only finds inside the polygon are stored, with the current area's id and coordinates
			// kept as strings; outside points leave the database untouched.
			if (result) {
				setMarker(new LatLng(lat, lng), true);

				find.setAreaId(area.id);
				find.setLatitude(String.valueOf(lat));
				find.setLongitude(String.valueOf(lng));

				database.open();
				boolean check1 = database.addFinding(find);
				database.close();

				// Reset only after an inside placement; an outside or missing fix leaves
				// findingManual as it was.
				findingManual = false;

				if (!check1) {
					displayAlert("An Error has occurred", "Error");
				} else {
					// The in-memory list is extended only after the database insert succeeds.
					findingArray.add(find);
				}
			} else {
				Toast.makeText(this, "The Location is outside of the Area",
						Toast.LENGTH_LONG).show();
			}

		} else
			displayAlert("Get a GPS fix first", "Error");
	}

	private void startAreaFunc() {
		
		Toast.makeText(NewSearch.this, "Click anywhere on the screen to place marker. Markers are Draggable.", Toast.LENGTH_LONG).show();
		myMenu.findItem(R.id.start).setTitle("Finalize Area");

	}

	private void stopAreaFunc() {
		
		myMenu.findItem(R.id.detecting).setEnabled(true);
        myMenu.findItem(R.id.start).setEnabled(false);

	}

	@Override
	protected int getCurrentVisit() {
		// This screen always reports visit number 1 to the base class.
		return 1;
	}

	@Override
	protected boolean isNewSearch() {
		return true;
	}
}
