/*
 * Shows and edits display settings: the coordinate system used to print positions, the padding and
 * UTM north/south options, and a refresh rate. onCreate restores each control from the
 * CoordinateSystem singleton and the "prefs" SharedPreferences before attaching listeners. Each
 * listener updates the singleton, persists the value and reprints a fixed sample coordinate.
 * Pressing back saves the values again and asks the search activity, if present, to refresh its
 * map markers.
 */
package com.gartalin.app.tectotrak;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.gartalin.app.tectotrak.coordinatesystem.Coordinate;
import com.gartalin.app.tectotrak.coordinatesystem.CoordinateSystem;

import net.hockeyapp.android.Tracking;

public class SettingsActivity extends Activity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Fixed sample point, printed in the current format so the user sees the effect of each
	 * change.
	 */
	private Coordinate coordinateExample; 
	TextView tvExample;
	CheckBox settingsPaddingCheckBox;
	CheckBox settingsUTMZone;
	private SharedPreferences prefs;
	RadioGroup radioGroup;
	RadioGroup refreshSettingsGroup;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		coordinateExample = new Coordinate(new LatLng(51.500730332341853,-0.12462716549634932));
		
		// Keys kept here: "refreshOption", "coordinatesystem", "padded" and "utmzone"; commit
		// writes synchronously, apply in the background.
		prefs = getSharedPreferences("prefs",MODE_PRIVATE);
		
		setContentView(R.layout.settingslayout);	
		
		tvExample = (TextView)findViewById(R.id.settingsExample);
		settingsPaddingCheckBox = (CheckBox)findViewById(R.id.settingsPaddingCB);
		settingsUTMZone = (CheckBox)findViewById(R.id.settingsUTMZoneSwitch);
		radioGroup = (RadioGroup)findViewById(R.id.settingsRadioGroup);
		refreshSettingsGroup = (RadioGroup)findViewById(R.id.refreshSettingsRadioGroup);
		
		// Boxes are set again in SetupSettings, which runs next and uses the singleton's values.
		settingsPaddingCheckBox.setChecked(CoordinateSystem.getInstance().getPadding());
		settingsPaddingCheckBox.setChecked(CoordinateSystem.getInstance().getUTMNorthSouth());
		
		  SetupSettings();
		  UpdateExample();
		  // Refresh codes are 1 fast, 2 medium, 3 slow; with no stored key this reads 2, so medium
		  // is checked.
		  int intRefreshOption = prefs.getInt("refreshOption", 2);
		  radioGroup.setOnCheckedChangeListener(this);
		  if(intRefreshOption == 1){
			  refreshSettingsGroup.check((findViewById(R.id.fastRefreshOption).getId()));
		  }else if(intRefreshOption == 2){
			  refreshSettingsGroup.check((findViewById(R.id.mediumRefreshOption).getId()));
		  }else if(intRefreshOption == 3){
			  refreshSettingsGroup.check((findViewById(R.id.slowRefreshOption).getId()));
		  }
		  // Attached after the initial check, so restoring the saved option does not write it
		  // back.
		  refreshSettingsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.fastRefreshOption){
						prefs.edit().putInt("refreshOption", 1).commit();
					}else if(checkedId == R.id.mediumRefreshOption){
						prefs.edit().putInt("refreshOption", 2).commit();
					}else if(checkedId == R.id.slowRefreshOption){
						prefs.edit().putInt("refreshOption", 3).commit();
					}
					
				}
			});
		  // Checkbox listeners are attached only after SetupSettings has set the box states, so
		  // the restore triggers no writes.
		  settingsPaddingCheckBox.setOnCheckedChangeListener(this);
		  settingsUTMZone.setOnCheckedChangeListener(this);
		  
		  
	}
	
	/**
	 * Clears both groups, then checks the saved refresh option (only if the key exists) and the
	 * radio for the singleton's system code 1 to 5.
	 */
	private void SetupSettings(){
		int coordinateSystem = CoordinateSystem.getInstance().getChoosenSystem();
		// Clearing first leaves the refresh group empty when no key is stored; onCreate then
		// checks its default.
		refreshSettingsGroup.clearCheck();	
		radioGroup.clearCheck();
		if(prefs != null){
			if(prefs.contains("refreshOption")){
				int intRefreshOption = prefs.getInt("refreshOption", 1);
				
				switch (intRefreshOption) {
				case 1:
					refreshSettingsGroup.check((findViewById(R.id.fastRefreshOption).getId()));
					break;
				case 2:
					refreshSettingsGroup.check((findViewById(R.id.mediumRefreshOption).getId()));
					break;
                case 3: 
                	refreshSettingsGroup.check((findViewById(R.id.slowRefreshOption).getId()));
				default:

					break;
				}
				
			}
		}
    
			if (coordinateSystem == 1) {
				radioGroup.check(findViewById(R.id.settingsRadioWGS84LatLong).getId());
			} else if (coordinateSystem == 2) {
				radioGroup.check(findViewById(R.id.settingsRadioWGS84DMS).getId());
			} else if (coordinateSystem == 3) {
				radioGroup.check(findViewById(R.id.settingsRadioOSGRID).getId());
			} else if (coordinateSystem == 4) {
				radioGroup.check(findViewById(R.id.settingsRadioUTM).getId());
			} else if (coordinateSystem == 5) {
				radioGroup.check(findViewById(R.id.settingsRadioMSGR).getId());
			} else {
				radioGroup.check(findViewById(R.id.settingsRadioWGS84LatLong).getId());
			}

			// Attached after the check so the restore itself does not save the system.
			radioGroup.setOnCheckedChangeListener(this);
			settingsPaddingCheckBox.setChecked(CoordinateSystem.getInstance().getPadding());

			settingsUTMZone.setChecked(CoordinateSystem.getInstance().getUTMNorthSouth());
		

	}
	
	private void UpdateExample(){	  
		tvExample.setText(coordinateExample.print());
	}

	

	/**
	 * Maps the checked radio to system codes 1 to 5; an id matching no radio, such as -1 after a
	 * clear, leaves the system unchanged, yet its current code is still saved.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		int wgsLL = findViewById(R.id.settingsRadioWGS84LatLong).getId();
		int wgsDMS = findViewById(R.id.settingsRadioWGS84DMS).getId();
		int osgrid = findViewById(R.id.settingsRadioOSGRID).getId();
		int utm = findViewById(R.id.settingsRadioUTM).getId();
		int msgr = findViewById(R.id.settingsRadioMSGR).getId();

		if (checkedId == wgsLL) {
			CoordinateSystem.getInstance().setSystem(1);
		} else if (checkedId == wgsDMS) {
			CoordinateSystem.getInstance().setSystem(2);
		} else if (checkedId == osgrid) {
			CoordinateSystem.getInstance().setSystem(3);
		} else if (checkedId == utm) {
			CoordinateSystem.getInstance().setSystem(4);
		} else if (checkedId == msgr) {
			CoordinateSystem.getInstance().setSystem(5);
		}

		prefs.edit().putInt("coordinatesystem", CoordinateSystem.getInstance().getChoosenSystem()).commit();
		
		UpdateExample();
		
	}

	/**
	 * Both flags are written whichever box changed, so the stored pair always matches the
	 * singleton.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		SharedPreferences.Editor editPrefs = prefs.edit();
		if(buttonView.getId() == settingsPaddingCheckBox.getId() ){
			CoordinateSystem.getInstance().setPadding(isChecked);
		}
		else if(buttonView.getId() == settingsUTMZone.getId() ){
			CoordinateSystem.getInstance().setUTMNorthSouth(isChecked);
		}
		
		editPrefs.putBoolean("utmzone", CoordinateSystem.getInstance().getUTMNorthSouth());
		editPrefs.putBoolean("padded", CoordinateSystem.getInstance().getPadding());
		editPrefs.commit();
		
		UpdateExample();
	}
	
	/**
	 * Persists the settings and refreshes the search activity's markers before finishing, so its
	 * map uses the new format.
	 */
	@Override
	public void onBackPressed(){
		prefs.edit().putBoolean("padded", CoordinateSystem.getInstance().getPadding()).apply();
		prefs.edit().putBoolean("utmzone", CoordinateSystem.getInstance().getUTMNorthSouth()).apply();
		prefs.edit().putInt("coordinatesystem", CoordinateSystem.getInstance().getChoosenSystem()).apply();
		// The static instance is checked for null before use.
		if(BaseSearchActivity.getInstance() != null){
			BaseSearchActivity.getInstance().updateMapMarkers();
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Usage tracking starts on resume and stops on pause, pairing each visible period.
		Tracking.startUsage(this);
	}
	
	@Override
	protected void onPause() {
		Tracking.stopUsage(this);
		super.onPause();
	}

	
	
}
