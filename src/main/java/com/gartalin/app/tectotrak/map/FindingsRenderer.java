/*
 * Renders map markers for findings with the Android Maps Utils clustering library. A single
 * finding becomes an icon made from its image, falling back to the launcher drawable. A cluster
 * becomes an icon built from up to four of its images plus its size as text. Clusters with more
 * than one item are drawn as clusters.
 */
package com.gartalin.app.tectotrak.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws finding photos inside markers (using IconGenerator).
 * When there are multiple findings in the cluster, draw multiple photos (using MultiDrawable).
 */
public class FindingsRenderer extends DefaultClusterRenderer<FindingClass> 
{
    /**
     * Builds single-finding icons around mImageView.
     */
    private final IconGenerator mIconGenerator;
    /**
     * Builds cluster icons around the multi_profile layout.
     */
    private final IconGenerator mClusterIconGenerator;
    private final Context context;
    /**
     * One ImageView is reused for every single marker. This works because makeIcon draws it into a
     * new bitmap before the next finding replaces its image.
     */
    private ImageView mImageView;
    private ImageView mClusterImageView;
    private int mDimension;

    public FindingsRenderer(Context context, GoogleMap map, ClusterManager<FindingClass> clusterManager)
    {
        super(context, map, clusterManager);

        mIconGenerator = new IconGenerator(context);
        mClusterIconGenerator = new IconGenerator(context);
        this.context = context;

        // The context is cast to Activity to reach its layout inflater, so this renderer needs an
        // Activity as its context.
        View multiProfile = ((Activity) context).getLayoutInflater().inflate(R.layout.multi_profile, null);
        mClusterIconGenerator.setContentView(multiProfile);
        mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

        mImageView = new ImageView(context);
        // The same size in pixels sets the single image view's layout and the bounds of each
        // cluster photo.
        mDimension = (int) context.getResources().getDimension(R.dimen.custom_profile_image);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int) context.getResources().getDimension(R.dimen.custom_profile_padding);
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setContentView(mImageView);
    }

    @Override
    protected void onBeforeClusterItemRendered(FindingClass findingClass, MarkerOptions markerOptions)
    {
        final Bitmap icon = Utilities.getBitmap(findingClass.findingImage);

        // A null bitmap, for example from a missing or unreadable image, falls back to the
        // launcher drawable.
        if (icon != null)
        {
            mImageView.setImageBitmap(icon);
        }
        else
        {
            mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.launcher));
        }

        // The icon is taken from mImageView right after its image is set, so each marker gets its
        // own bitmap.
        final Bitmap bitmap = mIconGenerator.makeIcon();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title(findingClass.name);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<FindingClass> cluster, MarkerOptions markerOptions)
    {
        // Draw multiple findings.
        List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
        int width = mDimension;
        int height = mDimension;

        for (FindingClass singleFinding : cluster.getItems())
        {
            // Draw 4 at most.
            if (profilePhotos.size() == 4)
            {
                break;
            }

            // Drawable.createFromPath returns null when the file can't be decoded, which triggers
            // the launcher fallback.
            Drawable drawable = Drawable.createFromPath(singleFinding.findingImage);
            if (drawable == null)
            {
                drawable = context.getResources().getDrawable(R.drawable.launcher);
            }
            drawable.setBounds(0, 0, width, height);
            profilePhotos.add(drawable);
        }
        MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
        multiDrawable.setBounds(0, 0, width, height);

        mClusterImageView.setImageDrawable(multiDrawable);
        // The cluster size is passed as the icon text. A cluster of seven findings shows "7" while
        // drawing only four photos.
        Bitmap bitmap = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster)
    {
        // Two or more findings render as one cluster icon, and a lone finding keeps its own image
        // marker.
        return cluster.getSize() > 1;
    }
}
