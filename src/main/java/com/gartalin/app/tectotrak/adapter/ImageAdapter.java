/*
 * Pager adapter with one page per finding: a full image loaded from its file path plus its name
 * and description. instantiateItem inflates the page, loads the image or a default icon, wires the
 * info button to toggle the info panel, and adds the page to the pager; destroyItem removes it.
 * The page view itself is the key object the pager tracks.
 */
package com.gartalin.app.tectotrak.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.TouchImageView;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {
	private PADatabaseAdapter mDbHelper;
	private ArrayList<FindingClass> findingsArray = new ArrayList<FindingClass>();
	Context context;

	public ImageAdapter(Context context, ArrayList<FindingClass> findings) {
		this.context = context;
		// Keeps the caller's list itself, not a copy.
		findingsArray = findings;
	}

	@Override
	public int getCount() {
		return findingsArray.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View viewLayout = inflater.inflate(
				R.layout.finding_image_details_layout, null);
		TouchImageView img = (TouchImageView) viewLayout
				.findViewById(R.id.findingImageFull);
		// The default icon is used when the path is null, does not end in ".jpg" (case-sensitive,
		// so ".JPG" falls back), or decoding fails.
		if (findingsArray.get(position).findingImage != null) {
			if (findingsArray.get(position).findingImage.endsWith(".jpg")) {
				Bitmap bitmap = BitmapFactory.decodeFile(findingsArray.get(position).findingImage);
				if (bitmap != null) {
					// An angle of 0 returns an unrotated bitmap of the same size.
					bitmap = RotateBitmap(bitmap, 0);
					img.setImageBitmap(bitmap);
				} else {
                    setDefaultResource(img);
				}
			} else {
				setDefaultResource(img);
			}
		} else {
			setDefaultResource(img);

		}
        final LinearLayout infoLayout = (LinearLayout)viewLayout.findViewById(R.id.findingImageInfoLayout);
        ImageButton button = (ImageButton)viewLayout.findViewById(R.id.findingDetailsInfoIB);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(infoLayout.getVisibility() == View.GONE){
                    infoLayout.setVisibility(View.VISIBLE);
                }else{
                    infoLayout.setVisibility(View.GONE);
                }
            }
        });
        TextView name = (TextView)viewLayout.findViewById(R.id.findingInfoName);
        TextView desc = (TextView)viewLayout.findViewById(R.id.findingInfoDesc);
        // The name is split on a literal pipe: "Oak|Old tree" gives name "Oak" and description
        // "Old tree"; "Oak" alone hides the description. The length checks cover splits with fewer
        // parts.
        String[] separated = findingsArray.get(position).getName().split("\\|");
        if(separated.length >= 1)
            name.setText(separated[0]);
        if(separated.length >= 2)
            desc.setText(separated[1]);
        else
            desc.setVisibility(View.GONE);

		((ViewPager) container).addView(viewLayout, 0);
		return viewLayout;
	}

	/**
	 * Rotates by angle degrees with a matrix, drawing with filtering.
	 */
	public Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

    private void setDefaultResource(TouchImageView view){
        view.setImageResource(R.drawable.launcher);
    }

	/**
	 * Removes the page view that instantiateItem returned as the key.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
