/*
 * Handles a finished crop by writing the cropped bitmap to a temporary JPEG in the cache
 * directory, reloading it through ImageUtils and rotating it with ExifUtil. The result is then
 * stored through DirectoryUtils.createGalleryImageFile. A success toast or a failure toast is
 * posted on the main thread. The activity is finished in every case without a result being set.
 */
package com.gartalin.app.tectotrak.image_cropping;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.util.DirectoryUtils;
import com.gartalin.app.tectotrak.util.ExifUtil;
import com.gartalin.app.tectotrak.util.ImageUtils;
import com.gartalin.app.tectotrak.util.ToastRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Generates crop action {@link CropCallback} after a crop action was requested. The clients wants
 * the cropped image to be saved to the gallery
 */
public class CropCallbackSaveToGallery implements CropCallback {

    private final CropImageActivity cropImageActivity;
    /**
     * Bound to the main looper, so toasts posted from the crop callback run on the UI thread.
     */
    private Handler mainThreadHandler;

    CropCallbackSaveToGallery(final CropImageActivity cropImageActivity) {
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.cropImageActivity = cropImageActivity;
    }

    @Override
    public void onSuccess(final Bitmap cropped) {
        try {
            //save the cropped bitmap to a file
            final File tempJpgFile = createTempJpgFile(cropped);
            //read the created file
            Bitmap croppedBitmap = ImageUtils.getBitmapFromFile(
                    tempJpgFile.getAbsolutePath(), 1024);
            //rotate if needed
            final Bitmap rotate = ExifUtil.rotateBitmap(tempJpgFile.getAbsolutePath(),
                    croppedBitmap);

            //save the cropped and rotated image to the gallery
            if (!DirectoryUtils.createGalleryImageFile(cropImageActivity, rotate).exists()) {
                // A gallery file that does not exist after the save is handled like a thrown
                // failure, so only the failure toast is shown.
                throw new Exception();
            }

            //inform the user
            mainThreadHandler.post(
                    new ToastRunnable(cropImageActivity,
                            R.string.activity_crop_image_image_saved_toast_text,
                            Toast.LENGTH_SHORT));

            //delete the temp cropped image
            tempJpgFile.delete();
        } catch (Exception e) {
            // Removed by name because the temp variable is out of scope. A leftover temp.jpg would
            // make createNewFile return false on the next crop.
            new File(cropImageActivity.getCacheDir(), "temp.jpg").delete();
            onErrorOccurred();
        }
        // Runs after both the try and the catch, so the activity closes whether the save worked or
        // not.
        cropImageActivity.finish();
    }

    @NonNull
    private File createTempJpgFile(Bitmap cropped) throws Exception {
        final File cacheDir = cropImageActivity.getCacheDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new Exception();
        }
        final File tempJpgFile = new File(cacheDir, "temp.jpg");
        // Fails when temp.jpg is already there, which is why both exit paths delete it.
        if (!tempJpgFile.createNewFile()) {
            throw new Exception();
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        final byte[] bitmapData = byteArrayOutputStream.toByteArray();
        try (FileOutputStream fos = new FileOutputStream(tempJpgFile)) {
            fos.write(bitmapData);
        }
        return tempJpgFile;
    }

    /**
     * Shared by the catch in onSuccess and by onError, so both failure paths show the same toast
     * text.
     */
    private void onErrorOccurred() {
        mainThreadHandler.post(
                new ToastRunnable(cropImageActivity,
                        R.string.activity_crop_image_image_saving_failed_toast_text,
                        Toast.LENGTH_SHORT));
    }

    @Override
    public void onError(final Throwable e) {
        onErrorOccurred();
        cropImageActivity.finish();
    }


}
