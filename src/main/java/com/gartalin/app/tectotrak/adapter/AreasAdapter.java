/*
 * List adapter showing saved areas by name, each row with a delete icon. Callers fill it with
 * addAll or updateItem; getView binds each name and routes delete taps to a confirmation dialog.
 * Confirming deletes the area from the database and, on success, finishes the host activity and
 * launches ResumeSearch so the list is rebuilt from scratch.
 */
package com.gartalin.app.tectotrak.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.gartalin.app.tectotrak.BaseSearchActivity;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.ResumeSearch;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.models.AreaClass;

import java.util.ArrayList;
import java.util.List;

public class AreasAdapter extends BaseAdapter {

	/**
	 * Cached on the row's tag so recycled rows skip the view lookups.
	 */
	class ViewHolder {
		protected TextView title;
		protected ImageView deleteButton;
	}
	private final BaseSearchActivity activity;
	private List <AreaClass> data = new ArrayList <AreaClass>();
	private final PADatabaseAdapter database;
	
	public AreasAdapter(BaseSearchActivity activity, PADatabaseAdapter database) {
		this.activity = activity;
		this.database = database;
	}
	public void addAll(List<AreaClass> items) {
		data.addAll(items);
		notifyDataSetChanged();
	}
	/**
	 * Replaces the item in place; position must be in range or remove throws.
	 */
	public void updateItem(AreaClass item, int position){
		data.remove(position);
		data.add(position, item);
		notifyDataSetChanged();
	}
	/**
	 * Does not notify observers; a following addAll does.
	 */
	public void clearItems(){
		data.clear();
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public AreaClass getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are replaced or removed.
		return position;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		View rowView = view;
		if(rowView == null) {
			final LayoutInflater inflater = LayoutInflater.from(activity);
			rowView = inflater.inflate(R.layout.area_layout, parent, false);
			holder = new ViewHolder();
			
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.deleteButton = (ImageView) rowView.findViewById(R.id.delete);
			holder.deleteButton.setClickable(true);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		AreaClass area = getItem(position);
		
		// Replaced on every bind because a recycled row may now show a different position.
		holder.deleteButton.setOnClickListener( new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				displayAlertForDelete("Are you sure you want to delete this record?","Alert!", position);
				
			}
		});
		holder.title.setText(area.name);
		return rowView;
	}
	/**
	 * Positive button opens the database for one delete and closes it before reacting; on failure
	 * the host activity shows an error alert.
	 */
	public void displayAlertForDelete(String alertMessage,String alertTitle, final int position) {
		
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(activity)
                .setMessage(alertMessage)
                .setTitle(alertTitle)
                .setCancelable(true)
                .setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	database.open();
                            	// The item is read at tap time, so it is the one at that position
                            	// when the dialog is confirmed.
                            	boolean deleted = database.deleteArea(getItem(position));
                            	database.close();
                            	dialog.dismiss();
                            	if(deleted){
                            		activity.finish();
                            		Intent areaActivity = new Intent(activity, ResumeSearch.class);
									activity.startActivity(areaActivity);
                            	}else{
                            		activity.displayAlert("An Error has occurred", "Error!");
                            	}
                            	
                            }
                        });
        
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
	}
}
