/*
 * Adapter of track colour choices, each an id turned into an icon by
 * BaseSearchActivity.getVisitColorIcon. It works as a normal adapter through newView and bindView,
 * or buildStaticList lays all items out as a fixed vertical list that forwards row taps to an
 * OnItemClickListener.
 */
package com.gartalin.app.tectotrak.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.gartalin.app.tectotrak.BaseSearchActivity;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.util.BindableAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomTrackColorAdapter extends BindableAdapter<CustomTrackColorAdapter.TrackColor> {

	public static class TrackColor{
		public int id;
		public TrackColor(int id){
			this.id = id;
		}
	}
	private List <TrackColor> data = new ArrayList <TrackColor> ();
	
	public CustomTrackColorAdapter(final Context context) {
		super(context);
	}
	/**
	 * Neither clear nor add notifies observers; buildStaticList reads the list as it is at call
	 * time.
	 */
	public void clear(){
		data.clear();
	}
	public void add(TrackColor item){
		data.add(item);
	}
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public TrackColor getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View newView(LayoutInflater inflater, int position, ViewGroup container) {
		return inflater.inflate(R.layout.adapter_track_color, container, false);
	}
	@Override
	public void bindView(TrackColor item, final int position, View view) {
		// The holder is created on a view's first bind and kept in its tag for later binds.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.image = (ImageView) ButterKnife.findById(view, R.id.image_color);
			view.setTag(holder);
		}
		holder.image.setImageResource(BaseSearchActivity.getVisitColorIcon(item.id));
	}

	private static class ViewHolder {
		public ImageView image;
	}

	/**
	 * Wraps the rows in a vertical LinearLayout sized to its content.
	 */
	public ViewGroup buildStaticList(final AdapterView.OnItemClickListener listener) {
		LinearLayout lin = new LinearLayout(getContext());
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buildStaticList(lin, listener);
		return lin;
	}

	/**
	 * Appends each row, built by getView without a recycled view, plus a divider between rows but
	 * not after the last: 3 items give row, divider, row, divider, row.
	 */
	public void buildStaticList(final ViewGroup layout, final AdapterView.OnItemClickListener listener) {
		for (int i = 0; i < getCount(); i++) {
			View item = getView(i, null, layout);
			ButterKnife.findById(item, R.id.container).setBackgroundResource(R.drawable.abc_list_selector_holo_dark);
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes no AdapterView and the index as both position and id, matching
					// getItemId.
					listener.onItemClick(null, v, index, index);
				}
			});
			layout.addView(item);

			if (i < getCount() - 1) {
				LayoutInflater.from(getContext()).inflate(R.layout.divider, layout, true);
			}

		}
	}
}
