/*
 * Feeds a grid of findings, one cell per list entry. Each cell is inflated or reused from
 * cluster_grid_item and gets a rounded image loaded from the finding's image path, plus the
 * finding's name. The border colour is picked once per adapter from a stored counter, so every
 * cell shares it.
 */
package com.gartalin.app.tectotrak.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.ArrayList;

public class ClusterGridAdapater extends BaseAdapter 
{	
	Context context;
	ArrayList<FindingClass> findings;
	/**
	 * Computed once in the constructor, so a change to the stored counter shows only in a newly
	 * created adapter.
	 */
	int color;
	
	public ClusterGridAdapater(Context context, ArrayList<FindingClass> findings)
	{
		super();
		this.context = context;
		this.findings = findings;
		color = getBorderColor(context);
	}
	
	@Override
	public int getCount() 
	{
		return findings.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return findings.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{				
		LinearLayout view;
		
		// A recycled cell is reused as is, and its image and text are overwritten below, so no old
		// content remains.
		if (convertView != null)
		{
			view = (LinearLayout) convertView;
		}
		else
		{
			LayoutInflater inflator = LayoutInflater.from(context);
			view = (LinearLayout) inflator.inflate(R.layout.cluster_grid_item, null);
		}			
		
		// The bitmap is loaded again on every getView call, including for recycled cells.
		final Bitmap image = Utilities.getBitmap(findings.get(position).findingImage, 140, 100);
		
		RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.cluster_item_image); 
		imageView.setImageBitmap(image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		imageView.setBorderColor(color);
		// mutateBackground(true) lets the rounded shape and border also apply to the view's
		// background.
		imageView.mutateBackground(true);

        ((TextView) view.findViewById(R.id.cluster_item_text)).setText(findings.get(position).getName());

		return view;
	}
	
	private int getBorderColor(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// The counter is reduced modulo 7 to pick one of seven colours. A missing key gives 7 % 7
		// = 0, the first colour, and a stored 9 gives 2. A negative stored value gives a negative
		// remainder, matching no branch, so 0 is returned.
		int count = prefs.getInt("clicknumber", 7)%7;
		int color = 0;
		
		if (count == 0) 
		{
			color = Color.parseColor("#12910a");
		} 
		else if (count == 1) 
		{
			color = Color.parseColor("#069ae8");
		} 
		else if (count == 2) 
		{
			color = Color.parseColor("#2000d3");
		} 
		else if (count == 3) 
		{
			color = Color.parseColor("#5b00a4");
		} 
		else if (count == 4) 
		{
			color = Color.parseColor("#e10909");
		} 
		else if (count == 5) 
		{
			color = Color.parseColor("#ff8800");
		} 
		else if (count == 6) 
		{
			color = Color.parseColor("#fecb13");
		}
		
		return color;
	}
}
