/*
 * Handles a finished crop by writing the cropped bitmap to a temporary JPEG in the activity's
 * cache directory, reading it back through ImageUtils and rotating it with ExifUtil from that
 * file's path. The rotated bitmap is then saved through DirectoryUtils into the named directory.
 * On success the activity gets RESULT_OK with an intent whose data is the saved file's Uri, then
 * finishes. On any failure, or a crop error, it shows a toast, gets RESULT_CANCELED and finishes.
 */
package com.gartalin.app.tectotrak.image_cropping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
 * the cropped image to be saved to an internal directory and the file URI wants to be returned
 */
public class CropCallbackSaveAndReturnFileUri implements CropCallback {

    private final CropImageActivity cropImageActivity;
    /**
     * Bound to the main looper, so toasts posted through it run on the UI thread whichever thread
     * invokes the callback.
     */
    private Handler mainThreadHandler;
    /**
     * Passed unchanged to DirectoryUtils.createImageFile as the target directory.
     */
    private final String directoryName;

    CropCallbackSaveAndReturnFileUri(final CropImageActivity cropImageActivity,
                                     final String directoryName) {
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.cropImageActivity = cropImageActivity;
        this.directoryName = directoryName;
    }

    @Override
    public void onSuccess(final Bitmap cropped) {
        // An exception from the temp write, reload, rotation or final save lands in the catch,
        // which cancels the result instead of returning a Uri.
        try {
            //save the cropped bitmap to a file
            final File tempJpgFile = createTempJpgFile(cropped);
            //read the created file
            Bitmap croppedBitmap = ImageUtils.getBitmapFromFile(
                    tempJpgFile.getAbsolutePath(), 1024);
            //rotate if needed
            final Bitmap rotate = ExifUtil.rotateBitmap(tempJpgFile.getAbsolutePath(),
                    croppedBitmap);

            //save the cropped and rotated image to the requested directory
            File finalImageFile = DirectoryUtils.createImageFile(cropImageActivity, rotate,
                    directoryName);
            // A missing file after the save counts as a failure, so the caller is never handed a
            // Uri to a file that does not exist.
            if (!finalImageFile.exists()) {
                throw new Exception();
            }

            //delete the temp cropped image
            tempJpgFile.delete();

            final Intent resultIntent = new Intent();
            // Uri.fromFile gives a file-scheme Uri that points at the saved image.
            resultIntent.setData(Uri.fromFile(finalImageFile));
            cropImageActivity.setResult(Activity.RESULT_OK, resultIntent);
            cropImageActivity.finish();
        } catch (Exception e) {
            // The temp file variable is out of scope here, so the file is removed by name. If it
            // stayed, the next createTempJpgFile call would fail because createNewFile refuses an
            // existing file.
            new File(cropImageActivity.getCacheDir(), "temp.jpg").delete();
            mainThreadHandler.post(
                    new ToastRunnable(cropImageActivity,
                            R.string.activity_crop_image_image_saving_failed_toast_text,
                            Toast.LENGTH_SHORT));
            cropImageActivity.setResult(Activity.RESULT_CANCELED);
            cropImageActivity.finish();
        }
    }

    @NonNull
    private File createTempJpgFile(Bitmap cropped) throws Exception {
        final File cacheDir = cropImageActivity.getCacheDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new Exception();
        }
        final File tempJpgFile = new File(cacheDir, "temp.jpg");
        // createNewFile returns false when temp.jpg already exists, and that aborts the whole
        // save.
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

    @Override
    public void onError(final Throwable e) {
        mainThreadHandler.post(
                new ToastRunnable(cropImageActivity,
                        R.string.activity_crop_image_image_saving_failed_toast_text,
                        Toast.LENGTH_SHORT));
        cropImageActivity.setResult(Activity.RESULT_CANCELED);
        cropImageActivity.finish();
    }
}
