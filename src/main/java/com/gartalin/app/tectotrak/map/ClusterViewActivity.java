/*
 * Shows the selected cluster's findings in a grid, keeping only those whose image loads through
 * Utilities.getBitmap. Tapping a cell stores that filtered list in the application and opens
 * FullImageActivity at the tapped position.
 */
package com.gartalin.app.tectotrak.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.gartalin.app.tectotrak.FullImageActivity;
import com.gartalin.app.tectotrak.MyApplication;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.ArrayList;
import java.util.Iterator;

public class ClusterViewActivity extends Activity 
{
	private GridView clusterGrid;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cluster_view);
		
		// The cluster must already be set on MyApplication before this activity starts, since its
		// items are read right away.
		Iterator<FindingClass> clusterIterator = ((MyApplication) getApplication()).getSelectedCluster().getItems().iterator();
		final ArrayList<FindingClass> findingsList = new ArrayList<FindingClass>();
		while (clusterIterator.hasNext())
		{
			FindingClass findingClass = clusterIterator.next();
			
			// Findings whose image fails to load are left out, so the grid and the list stored
			// later hold the same entries in the same order.
			if (Utilities.getBitmap(findingClass.findingImage) != null)
			{
				findingsList.add(findingClass);	
			}
		}
		
		clusterGrid = (GridView) findViewById(R.id.grid_view_cluster); 
		final ClusterGridAdapater adapater = new ClusterGridAdapater(this, findingsList);
		clusterGrid.setAdapter(adapater);

		clusterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				//set the list of findings in the application
				((MyApplication) getApplication()).setSelectedClusterFindings(findingsList);

                final Intent intent = new Intent(ClusterViewActivity.this, FullImageActivity.class);
                intent.putExtra("position", position);
                // The custom flag sits next to the position. FullImageActivity reads both extras.
                intent.putExtra("custom", true);
                ClusterViewActivity.this.startActivity(intent);
			}
		}); 
	}		
}
