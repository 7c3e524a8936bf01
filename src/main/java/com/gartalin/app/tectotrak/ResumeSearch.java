/*
 * Lets the user pick a saved search area, shows it on the map and continues the search there.
 * Picking an area clears the map, sets the next visit number from the stored tracks, then draws
 * the area outline, its saved findings and its track points. Track markers and their icon
 * resources go into static parallel lists, so a camera listener can rescale them as the zoom
 * changes. Long-pressing an area opens a rename dialog that rejects a name already in use. A new
 * finding gets a name, a description and a picture, and is saved at the current GPS fix if that
 * fix passes the area test; in manual mode the user is told to place it by touch instead.
 */
package com.gartalin.app.tectotrak;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.gartalin.app.tectotrak.adapter.AreasAdapter;
import com.gartalin.app.tectotrak.coordinatesystem.Coordinate;
import com.gartalin.app.tectotrak.data.TrackColorDatabase;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.map.MapMarker;
import com.gartalin.app.tectotrak.models.AreaClass;
import com.gartalin.app.tectotrak.models.AreaMarkClass;
import com.gartalin.app.tectotrak.models.FindingClass;
import com.gartalin.app.tectotrak.models.TrackingClass;

import java.util.ArrayList;
import java.util.List;

import math.geom2d.Point2D;

/**
 * Resume mode of the base search screen: isNewSearch reports false and getCurrentVisit serves the
 * visit number worked out when an area is picked.
 */
public class ResumeSearch extends BaseSearchActivity {


	/**
	 * The area list dialog in use, reassigned by onCreate and onCreateDialog; the item click
	 * handler dismisses whichever instance is stored here.
	 */
	private Dialog listDialog;
	public static int resValue;
	/**
	 * Integer zoom at which marker icons were last resized; it starts at 0, so the first camera
	 * move at zoom 3 or more triggers a resize.
	 */
	int currentZoom =0;
	/**
	 * Visit number for the next tracking pass, set each time an area is picked.
	 */
	private int currentVisit;
	/**
	 * Track markers drawn for the chosen area; entry i pairs with entry i of
	 * previousMarkersColors, which the camera listener relies on to redecode and rescale each
	 * icon. Null until an area is first picked.
	 */
	public static ArrayList<Marker> savedPreviousMarkers;
	/**
	 * Pairs each drawn track marker with its options; rebuilt together with the other two static
	 * lists whenever an area is picked.
	 */
	public static ArrayList<MapMarker> sMarkerOptionsArrayList;
	/**
	 * Drawable resource ids, not color values, as returned by getVisitColorIcon and passed to
	 * decodeResource.
	 */
	public static ArrayList<Integer> previousMarkersColors;

	@Override
	public int getCurrentVisit() {
		return currentVisit;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Switching areas first drops the old finding and track marker handles; the track list can
		// still be null if no area was ever picked. Activity.showDialog builds the list through
		// onCreateDialog the first time and reuses that dialog afterwards.
		if (item.getItemId() == R.id.chooseMap){
			findingMarkers.clear();
			if(savedPreviousMarkers != null){
				ResumeSearch.savedPreviousMarkers.clear();
			}
			showDialog(RESUME_DIALOG);
		}
		// Every item, chooseMap included, is also passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// createDatabase runs before the first open. Any exception while loading closes the
		// database and shows a generic error instead of the list.
		try {
			database.createDatabase();
			database.open();
			ArrayList<AreaClass> tempAreas = this.database.getAllAreas();
			database.close();
			for(AreaClass a : tempAreas){
				Log.d("ttt",a.getName() + "-" + a.getId());
			}

			// With no areas only an alert shows; with one or more the list dialog opens at once.
			if(tempAreas.size() == 0){
				displayAlert("No Areas have been saved","Alert!");
			}

			if (tempAreas.size() >= 1) {
				this.listDialog = createListDialog();
				listDialog.show();
			}
		} catch (Exception e) {
			database.close();
			displayAlert("An unknown error has occurred", "Error");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The built dialog is stored in listDialog so the item click handler dismisses this same
		// instance.
		switch (id) {
			case RESUME_DIALOG:
				return this.listDialog = createListDialog();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected Dialog createSetFindingDialog() {
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
		builder.setTitle("Name and details of your find");

		View subView = getLayoutInflater().inflate(R.layout.add_findings_name_layout, null);

		final EditText inputName = (EditText) subView.findViewById(R.id.findingName);
		final EditText inputDescription = (EditText) subView.findViewById(R.id.findingDescription);

		builder.setView(subView);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				// Only a non-empty name creates a new FindingClass; setMarkerCurrentLocation
				// writes into this object, so it must exist before that call.
				if (!TextUtils.isEmpty(inputName.getText().toString())) {
					find = new FindingClass();
					find.name = inputName.getText().toString() + "|" + inputDescription.getText().toString();
					dialog.dismiss();
					// The picture step starts before the marker is placed. In manual mode this
					// branch only shows a hint, so nothing is written to the database here.
					doTakePictureOfRecord(ResumeSearch.this);
					if (!findingManual) {
						setMarkerCurrentLocation();
					} else {
						Toast.makeText(ResumeSearch.this, "Touch screen to place marker. Hold marker down and drag to position", Toast.LENGTH_LONG).show();
					}
				} else {
					displayAlert("Name can't be empty.", "Error");
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Reads the areas once, when the dialog is built. The adapter is filled from the same list, so
	 * a clicked position indexes the same area in allAreasArray.
	 */
	private Dialog createListDialog() {

		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
		builder.setTitle("Areas");
		builder.setCancelable(true);
		final ListView lv = new ListView(this);
		builder.setView(lv);

		database.open();
		final List<AreaClass> allAreasArray = this.database.getAllAreas();
		database.close();

		AreasAdapter adapter = new AreasAdapter(this,  database);
		adapter.addAll(allAreasArray);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {
				// mMap.clear removes every shape and marker of the previous area before
				// setAllAreaMarkers draws the outline, findings and tracks of the new one.
				mMap.clear();
				area = allAreasArray.get(position);
				Log.d("ttt", area.getName() + " AREA ID");
				listDialog.dismiss();
				Toast.makeText(getApplicationContext(), area.getName(), Toast.LENGTH_LONG).show();
				// Example: if the last stored track of the area has visit 3, the next pass is
				// visit 4.
				setPreviousVisitValue();
				setAllAreaMarkers();
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// The item comes from the adapter, so a rename edits the object the list shows and
				// notifyDataSetChanged redraws it.
				AreaClass areaClass = (AreaClass)parent.getItemAtPosition(position);
				Dialog editAreaNameDialog = createRenameSearchAreaDialog(areaClass, (AdapterView<AreasAdapter>) parent);
				editAreaNameDialog.show();

				return true;
			}

			// Blank input or the unchanged name only shows a toast. Otherwise the name is refused
			// if any stored area already has it, compared with exact equals, so names that differ
			// only in case pass.
			private Dialog createRenameSearchAreaDialog(final AreaClass areaClass, final AdapterView<AreasAdapter> adapterView) {
				AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(ResumeSearch.this);
				builder.setTitle(R.string.activity_resume_search_rename_search_area_dialog_title);

				final EditText input = new EditText(ResumeSearch.this);
				final String originalName = areaClass.getName();
				input.setText(originalName);
				input.setSingleLine(true);
				builder.setView(input);
				input.requestFocus();

				builder.setPositiveButton(R.string.alert_dialog_positive_button_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						if (TextUtils.isEmpty(value) || originalName.equals(value)) {
							Toast.makeText(ResumeSearch.this, R.string.edit_search_area_name_alert_dialog_no_changes_made, Toast.LENGTH_SHORT).show();
						}
						else {
							database.open();
							ArrayList<AreaClass> allAreas = database.getAllAreas();
							// updated stays true only when no stored area matches; the loop checks
							// every area without stopping early.
							boolean updated=true;
							for(int a=0; a<allAreas.size();a++){
								if(allAreas.get(a).name.equals(value)){
									updated= false;
								}
							}
							if(!updated){
								displayAlert("An area with that name already exists.", "Error");
								// Each branch closes the database opened above.
								database.close();
							}
							else {
								// The name is set on the object before the write, so after a
								// failed update both the object and the reopened dialog already
								// carry the new name.
								areaClass.setName(value);

								boolean databaseUpdated = database.updateArea(areaClass);
								database.close();
								if (databaseUpdated) {
									Toast.makeText(ResumeSearch.this, R.string.edit_search_area_name_alert_dialog_update_successful, Toast.LENGTH_SHORT).show();
									adapterView.getAdapter().notifyDataSetChanged();
								}
								else {
									Toast.makeText(ResumeSearch.this, R.string.edit_search_area_name_alert_dialog_update_failed, Toast.LENGTH_SHORT).show();
									createRenameSearchAreaDialog(areaClass, adapterView).show();
								}
							}
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.dismiss();
					}
				});
				return builder.create();
			}
		});

		return builder.create();
	}




	/**
	 * Needs area to be set. The three static track lists are replaced here before setAllTrackings
	 * fills them, and the camera listener below reads them by index.
	 */
	private void setAllAreaMarkers() {
		ResumeSearch.previousMarkersColors = new ArrayList<Integer>();
		ResumeSearch.savedPreviousMarkers = new ArrayList<Marker>();
		ResumeSearch.sMarkerOptionsArrayList = new ArrayList<MapMarker>();

		Log.e("marker :", "" + area.id);

		//After choosing an area enable the gettrack map
		myMenu.findItem(R.id.detecting).setEnabled(true);

		database.open();
		ArrayList<AreaMarkClass> markers = this.database.getAllAreaMarks(area.id);
		database.close();

		int size = markers.size();
		PolygonOptions po = new PolygonOptions();
		// Only the chosen area's outline is kept; an earlier area's vertices are dropped.
		myPoints.clear();
		// Each mark becomes a fixed green flag titled with its 0-based index, and a vertex of both
		// the green outline and myPoints, which setMarkerCurrentLocation uses as the area
		// boundary.
		for(int i=0; i<size; i++){
			AreaMarkClass marker = markers.get(i);
			LatLng ltlng = new LatLng(marker.getLatitude(),marker.getLongitude());

			MarkerOptions markerOptions = new MarkerOptions();

			markerOptions.position(ltlng)
					.title(i+"")
					.draggable(false)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.flagrightgreen));

			mMap.addMarker(markerOptions);

			po.add(ltlng);
			myPoints.add(ltlng);
		}

		po.strokeColor(Color.GREEN);
		mMap.addPolygon(po);

		// Findings are drawn before tracks, and both size their icons from the zoom at this
		// moment, before the camera animation below starts.
		setAllFindings();
		setAllTrackings();

		// Decoded once and reused by the listener for every finding marker resize.
		final Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker);

		mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

			@Override
			public void onCameraMove() {
				int zoom = (int)mMap.getCameraPosition().zoom;
				// Icons are resized only when the integer zoom moves more than 2 levels from the
				// last resize. Example: after a resize at 18, zooms 16 and 17 keep the icons and
				// 15 resizes them.
				if(currentZoom > zoom + 2|| currentZoom < zoom - 2)
				{
					int width =25;
					int scale =10;
					currentZoom = zoom;
					// width sizes finding icons and scale sizes track icons, both in pixels. Zoom
					// levels of exactly 5, 10, 14 and 17 match no band and take the else branch.
					// Example: zoom 14 gives scale 16 and width 39; zoom 3 gives scale 1 and width
					// 25.
					if (currentZoom < 5){
						scale=1;
					} else if (currentZoom > 5 && currentZoom < 10){
						width = 40; scale=10;
					} else if (currentZoom > 10 && currentZoom < 14){
						width = 58; scale=15;
					} else if (currentZoom > 14 && currentZoom < 17){
						width = 70; scale=30;
					} else if (currentZoom > 17){
						width = 90; scale=45;
					} else {
						scale = 2 + currentZoom;
						width = 25 + currentZoom; 
					}
					// Each track icon is decoded from its stored resource id and scaled to scale
					// by scale, so both static lists must stay the same length.
					for(int i=0; i< savedPreviousMarkers.size(); i++){
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), previousMarkersColors.get(i));
						BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
						savedPreviousMarkers.get(i).setIcon(bitmapDescriptor);
					}

					if (findingMarkers != null && !findingMarkers.isEmpty()){
						// One scaled bitmap serves every finding marker.
						Bitmap markerBitmap = Bitmap.createScaledBitmap(rawBitmap, width, width, false);
						for(Marker marker : ResumeSearch.this.findingMarkers){
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
						}
					}
				}	
			}
		});

		// Needs at least one area mark: with none, get(0) throws IndexOutOfBoundsException. The
		// camera moves to the first mark at zoom 18 over 4000 ms, and this movement fires the
		// listener above.
		CameraPosition cp = new CameraPosition.Builder().target(new LatLng(markers.get(0).getLatitude(), markers.get(0).getLongitude()))
				.zoom(18)                   // Sets the zoom
				.bearing(90)                // Sets the orientation of the camera to east
				.tilt(30)                   // Sets the tilt of the camera to 30 degrees
				.build();                   // Creates a CameraPosition from the builder
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp), 4000, null);

	}

	private String renameAreaDialog() {
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
		builder.setTitle("Enter a new name for the search area");

		final EditText input = new EditText(this);
		input.setSingleLine(true);
		builder.setView(input);
		input.requestFocus();

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				database.open();
				ArrayList<AreaClass> allAreas = database.getAllAreas();
				database.close();
				// updated ends true only if no stored area has exactly the typed name.
				boolean updated=true;
				for(int a=0; a<allAreas.size();a++){
					if(allAreas.get(a).name .equals(input.getText().toString())){
						updated= false;
					}
				}
				if(!updated){
					displayAlert("An area with that name already exists. Please choose another.", "Error");
				}
				else {
					dialog.dismiss();
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
		return input.getText().toString();
	}

	/**
	 * Replaces findingArray with the area's stored findings and adds one draggable marker per
	 * finding to findingMarkers, which the camera listener resizes later.
	 */
	private void setAllFindings(){
		database.open();
		findingArray = database.getAllFindingsOfAnArea(area.id);
		database.close();

		for(int j =0; j < findingArray.size();j++){

			FindingClass fc = findingArray.get(j);

			Coordinate c1 = new Coordinate(fc.getPosition());

			// Uses the same width bands as the camera listener, from the zoom at draw time: below
			// 5 the width stays 25, and exactly 5 gives 30.
			int width =25;
			int zoom = (int)mMap.getCameraPosition().zoom;
			if (zoom >= 5){
				if (zoom > 5 && zoom < 10){
					width = 40;			
				} else if (zoom > 10 && zoom < 14){
					width = 58;			
				} else if (zoom > 14 && zoom < 17){
					width = 70;
				} else if (zoom > 17){
					width = 90;
				} else { 
					width = 25 + zoom; 
				}
			}

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap,width ,width, false));
			// Coordinates are stored as strings and parsed here. The snippet is the text from
			// Coordinate.print for the stored position.
			Marker finding = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(Double.valueOf(fc.getLatitude()),Double.valueOf(fc.getLongitude())))
					.title(fc.name.split("\\|")[0])
					.snippet(c1.print()+"")
					.draggable(true)
					.icon(bitmapDescriptor));
			findingMarkers.add(finding);
		}
	}

	/**
	 * Loads the area's tracks and draws each one that fits the visit sequence as a scaled marker.
	 * Each drawn marker is added to the three static lists, and its point is added to one black
	 * polygon.
	 */
	private void setAllTrackings() {
		database.open();
		tracks = database.getAllTrackingOfAnArea(area.id);
		database.close();

		Log.d("ttt", "" + area.id + " area id - tracks size " + tracks.size());

		PolygonOptions lp = new PolygonOptions();

		int myIcon;
		int scale =10;
		int zoom = (int)mMap.getCameraPosition().zoom;
		
		// Same scale bands as the camera listener; zoom 5 falls to the else branch and gives 7.
		if (zoom < 5){
			scale=1;
		} else if (zoom > 5 && zoom < 10){
			scale=10;
		} else if (zoom > 10 && zoom < 14){
			scale=15;
		} else if (zoom > 14 && zoom < 17){
			scale=30;
		} else if (zoom > 17){
			scale=45;
		} else {
			scale = 2 + zoom;
		}

		// blockedX blocks a marker for visit step X; previous is the last step drawn
		int previous = 1;
		boolean blocked1 = false;
		boolean blocked2 = false;
		boolean blocked3 = false;
		boolean blocked4 = false;
		boolean blocked5 = false;
		boolean blocked6 = false;
		boolean blocked7 = false;
		boolean blocked8 = false;
		boolean blocked9 = false;
		boolean blocked10= false;

		// With no tracks, no track polygon is added at all.
		if(tracks.size() == 0)
		{
			return;
		}
		Log.d("ttt", tracks.size() + " markers size");
		for(int i=0; i< tracks.size(); i++){
			TrackingClass track = tracks.get(i);


			int visitNum=track.visitNumber;
			// The icon follows the visit number unless TrackColorDatabase holds a value for this
			// area and track id; that value is then passed to getVisitColorIcon instead.
			int colorNum=track.visitNumber;
			if(TrackColorDatabase.get(this).has(area.id, track.getId())){
				colorNum=TrackColorDatabase.get(this).getColor(area.id, track.getId());
			}
			myIcon = getVisitColorIcon(colorNum);
			// Visits map onto a cycle of steps 1 to 10: visit 11 is step 1 and visit 20 is step
			// 10.
			int step=visitNum%10;
			if(step==0){
				step=10;
			}
			// A track is drawn only when its step equals the last drawn step or the next one in
			// the cycle; any other track gets no marker and no polygon point. At the start steps
			// 1, 2 and 10 can be drawn. Example: visits 1, 1, 2, 4, 3 draw 1, 1 and 2, skip 4
			// because blocked4 is set after step 2, then draw 3.
			if(step==1&&!blocked1&&previous==1){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);

				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				// After step 1 only step 1 or 2 may follow.
				blocked1 = false;
				blocked2 = false;
				blocked3 = true;
				blocked4 = true;
				blocked5 = true;
				blocked6 = true;
				blocked7 = true;
				blocked8 = true;
				blocked9 = true;
				blocked10= true;
				continue;
			}
			if(step==2 && !blocked2 && (previous == 1 || previous == 2)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				// After step 2 only step 2 or 3 may follow; each later branch repeats this
				// pattern, unblocking only its own step and the next.
				blocked1 = true;
				blocked2 = false;
				blocked3 = false;
				blocked4 = true;
				blocked5 = true;
				blocked6 = true;
				blocked7 = true;
				blocked8 = true;
				blocked9 = true;
				blocked10= true;
				continue;
			}
			if(step==3 && !blocked3 && (previous == 2 || previous == 3)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = false;
				blocked4 = false;
				blocked5 = true;
				blocked6 = true;
				blocked7 = true;
				blocked8 = true;
				blocked9 = true;
				blocked10= true;
				continue;
			}
			if(step==4 && !blocked4 && (previous == 3 || previous == 4)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = true;
				blocked4 = false;
				blocked5 = false;
				blocked6 = true;
				blocked7 = true;
				blocked8 = true;
				blocked9 = true;
				blocked10= true;
				continue;
			}
			if(step==5 && !blocked5 && (previous == 4 || previous == 5)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = true;
				blocked4 = true;
				blocked5 = false;
				blocked6 = false;
				blocked7 = true;
				blocked8 = true;
				blocked9 = true;
				blocked10= true;
				continue;

			}
			if(step==6 && !blocked6 && (previous == 5 || previous == 6)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = true;
				blocked4 = true;
				blocked5 = true;
				blocked6 = false;
				blocked7 = false;
				blocked8 = true;
				blocked9 = true;
				blocked10= true;
				continue;
			}
			if(step==7 && !blocked7 && (previous == 6 || previous == 7)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = true;
				blocked4 = true;
				blocked5 = true;
				blocked6 = true;
				blocked7 = false;
				blocked8 = false;
				blocked9 = true;
				blocked10= true;
				continue;
			}
			if(step==8 && !blocked8 && (previous == 7 || previous == 8)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = true;
				blocked4 = true;
				blocked5 = true;
				blocked6 = true;
				blocked7 = true;
				blocked8 = false;
				blocked9 = false;
				blocked10= true;
				continue;
			}
			if(step==9 && !blocked9 && (previous == 8 || previous == 9)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				previous = step;
				blocked1 = true;
				blocked2 = true;
				blocked3 = true;
				blocked4 = true;
				blocked5 = true;
				blocked6 = true;
				blocked7 = true;
				blocked8 = true;
				blocked9 = false;
				blocked10= false;
				continue;
			}
			if(step==10&& !blocked10&&(previous == 9 || previous == 1)){

				LatLng ltlng = new LatLng(track.getLatitude(), track.getLongitude());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ltlng)
						.draggable(false);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), myIcon);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, scale, scale, false));
				Marker marker = mMap.addMarker(markerOptions.icon(bitmapDescriptor));
				savedPreviousMarkers.add(marker);
				previousMarkersColors.add(myIcon);
				ResumeSearch.sMarkerOptionsArrayList.add(new MapMarker(markerOptions.icon(bitmapDescriptor), marker));
				lp.add(ltlng);
				// Step 10 sets previous to 1 rather than 10, so afterwards only step 1 or 10 may
				// follow, which starts the next cycle.
				previous = 1;
				blocked1 = false;
				blocked2 = true;
				blocked3 = true;
				blocked4 = true;
				blocked5 = true;
				blocked6 = true;
				blocked7 = true;
				blocked8 = true;
				blocked9 = true;
				blocked10= false;
			}
		}
		// The drawn points form one closed black outline of width 1, in the order the tracks came
		// from the database.
		lp.strokeWidth(1);
		lp.strokeColor(Color.BLACK);
		mMap.addPolygon(lp);
	}

	private void setMarkerCurrentLocation() {
		// Needs find from the finding dialog and a chosen area. Without a location fix, an alert
		// shows and nothing is placed or saved.
		if (app.locationService.getLocation() == null){
			displayAlert("Get a GPS fix first", "Error");
			return;

		}
		double latitude = getLastLocation().getLatitude();
		double longitude = getLastLocation().getLongitude();

		// Vertices come from myPoints of the chosen area and use latitude as x and longitude as y,
		// the same order as the tested point.
		int verctx = myPoints.size();
		Point2D[] vertex = new Point2D[verctx]; 
		for(int i=0; i < myPoints.size(); i++){
			LatLng value = myPoints.get(i);
			Point2D p2 = new Point2D(value.latitude,value.longitude); 		
			vertex[i] = p2;
		}


		// A false result from Utilities.pnpoly is reported as outside the area, and nothing is
		// placed or saved.
		if(Utilities.pnpoly(verctx, vertex, new Point2D(latitude,longitude)))
		{
			LatLng ltlng = new LatLng(latitude, longitude);
			setMarker(ltlng, true);
			find.setAreaId(area.id);
			find.setLatitude(String.valueOf(latitude));
			find.setLongitude(String.valueOf(longitude));

			// The finding is saved with the area id and string coordinates. Only a successful
			// insert adds it to findingArray, while the marker placed by setMarker above stays
			// either way, and findingManual is reset in both cases.
			database.open();
			boolean done = database.addFinding(find);
			database.close();
			findingManual = false;
			if (!done) {
				displayAlert("An Error has occurred", "Error");
			} else {		
				findingArray.add(find);
			}
		}
		else
		{
			Toast.makeText(ResumeSearch.this, "The Location is outside of the Area", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes the visit number of the last track in database order, not the highest one, and adds
	 * one; with no tracks the result is 1. Example: visits 1, 2, 2 give 3.
	 */
	private void setPreviousVisitValue() {
		database.open();
		ArrayList<TrackingClass> temp = database.getAllTrackingOfAnArea(area.id);

		if(temp.size() > 0){
			currentVisit = temp.get(temp.size() - 1).getVisitNumber();
		}
		else{
			currentVisit = 0;
		}
		database.close();

		currentVisit = 1 + currentVisit;
	}

	@Override 
	protected boolean isNewSearch(){
		return false;
	}

}
