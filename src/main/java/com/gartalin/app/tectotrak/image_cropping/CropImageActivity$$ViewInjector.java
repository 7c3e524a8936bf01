/*
 * Binds the view with id done in the target activity to a debounced click listener. Each accepted
 * click calls requestCrop.
 */
package com.gartalin.app.tectotrak.image_cropping;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.gartalin.app.tectotrak.R;

public class CropImageActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.gartalin.app.tectotrak.image_cropping.CropImageActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.done, "method 'requestCrop'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.requestCrop();
        }
      });
  }

  /**
   * Nothing is undone here, since inject keeps no field references on the target.
   */
  public static void reset(com.gartalin.app.tectotrak.image_cropping.CropImageActivity target) {
  }
}
