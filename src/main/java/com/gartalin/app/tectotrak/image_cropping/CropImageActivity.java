/*
 * Shows a CropImageView loaded from the intent's data Uri, in the crop mode passed as an extra.
 * The crop frame is kept across recreation through the saved instance state. Tapping done calls
 * requestCrop, which submits the crop to a single background thread. The intent action picks the
 * callback: one saves to the gallery, the other saves into a named directory and returns the file
 * Uri. Both callbacks finish this activity.
 */
package com.gartalin.app.tectotrak.image_cropping;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.gartalin.app.tectotrak.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageActivity extends AppCompatActivity {

    /**
     * The value must be a CropImageView.CropMode, because onCreate casts the serializable extra to
     * that type.
     */
    public static final String EXTRA_DATA_CROP_MODE
            = "com.gartalin.app.tectotrak.image_cropping.CropImageActivity.EXTRA_DATA_CROP_MODE";

    /**
     * Read only when the action is ACTION_CROP_AND_RETURN_FILE_URI, and handed to
     * CropCallbackSaveAndReturnFileUri.
     */
    public static final String EXTRA_DATA_SAVE_DIRECTORY_NAME =
            "com.gartalin.app.tectotrak.image_cropping.CropImageActivity" +
                    ".EXTRA_DATA_SAVE_DIRECTORY_NAME";

    /**
     * Matched against the intent action in requestCrop to choose CropCallbackSaveToGallery.
     */
    public static final String ACTION_CROP_AND_SAVE_TO_GALLERY =
            "com.gartalin.app.tectotrak.image_cropping.CropImageActivity" +
                    ".ACTION_CROP_AND_SAVE_TO_GALLERY";

    /**
     * Matched against the intent action in requestCrop to choose CropCallbackSaveAndReturnFileUri.
     */
    public static final String ACTION_CROP_AND_RETURN_FILE_URI =
            "com.gartalin.app.tectotrak.image_cropping.CropImageActivity" +
                    ".ACTION_CROP_AND_RETURN_FILE_URI";

    public static final int CROP_REQUESTED_RESULT_CODE = 200;

    private static final String CROP_IMAGE_VIEW_RECT =
            "com.gartalin.app.tectotrak.image_cropping.CropImageActivity.CROP_IMAGE_VIEW_RECT";

    private CropImageView cropImageView;
    private Uri sourceImage;
    /**
     * A single thread runs submitted crop requests one at a time, in submission order. It is shut
     * down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image_layout);

        // Stays null on a first launch, so initialFrameRect receives null then, and the rect saved
        // in onSaveInstanceState after recreation.
        RectF actualCropRect = null;
        if (savedInstanceState != null) {
            actualCropRect = savedInstanceState.getParcelable(CROP_IMAGE_VIEW_RECT);
        }
        // Must come after setContentView so the done button exists when its click listener is
        // bound.
        ButterKnife.inject(this);

        cropImageView  = (CropImageView)findViewById(R.id.cropImageView);

        cropImageView.setCropMode((CropImageView.CropMode) getIntent()
                .getSerializableExtra(EXTRA_DATA_CROP_MODE));
        cropImageView.setBackgroundColor(ContextCompat.getColor(this, R.color.darkGrey));
        cropImageView.setOverlayColor(0xAA1C1C1C);

        sourceImage = getIntent().getData();

        cropImageView.load(sourceImage).initialFrameRect(actualCropRect).useThumbnail(true)
                .execute(new LoadCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        Toast.makeText(CropImageActivity.this,
                                "Failed to load image for cropping", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current crop frame so that onCreate can pass it to initialFrameRect when the
        // activity is recreated.
        outState.putParcelable(CROP_IMAGE_VIEW_RECT, cropImageView.getActualCropRect());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts a running crop task, and requestCrop checks isShutdown
        // before submitting.
        executorService.shutdownNow();
    }

    void requestCrop() {
        // The progress indicator is shown before the action check, and the callbacks end the
        // screen with finish.
        findViewById(R.id.progress_indeterminate).setVisibility(View.VISIBLE);

        final String intentAction = getIntent().getAction();
        // With no action there is no way to choose a callback, so a failure toast is shown and no
        // crop is started.
        if (intentAction == null) {
            Toast.makeText(CropImageActivity.this,
                    R.string.activity_crop_image_image_saving_failed_toast_text,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Submitting to a shut-down executor throws RejectedExecutionException, so late clicks
        // after onDestroy are dropped here.
        if (!executorService.isShutdown()) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Only these two action strings start a crop. Any other action leaves the task
                    // doing nothing.
                    if (intentAction.equals(ACTION_CROP_AND_SAVE_TO_GALLERY)) {
                        //the image was requested to be _saved_ to the gallery
                        cropImageView.crop(sourceImage)
                                .execute(new CropCallbackSaveToGallery(CropImageActivity.this));
                    } else if (intentAction.equals(ACTION_CROP_AND_RETURN_FILE_URI)) {
                        //the image was requested to be returned as a file URI
                        cropImageView.crop(sourceImage)
                                .execute(new CropCallbackSaveAndReturnFileUri(
                                        CropImageActivity.this,
                                        CropImageActivity.this.getIntent().getStringExtra
                                                (EXTRA_DATA_SAVE_DIRECTORY_NAME)));
                    }
                }
            });
        }
    }

}
