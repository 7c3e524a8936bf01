// Stand-in for the image chooser library's ImageChooserManager: starts the system's image picker
// (type 291) or camera (type 294) for a result under the type's code, then copies the picked image,
// or moves the captured one, into the folder bichooser at the external storage root.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void choose() {
        Intent intent;
        if (type == 294) {
            // The camera writes to a fixed name, so a manager made anew after the result finds it.
            File capture = captureFile();
            capture.getParentFile().mkdirs();
            capture.delete();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri output = Uri.fromFile(capture);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Given as clip data too, so the camera may write it; the system then leaves the file
            // Uri as it is rather than scanning it into the media store.
            intent.setClipData(ClipData.newRawUri("", output));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, type);
    }

    public void submit(int requestCode, Intent data) {
        File chosen = new File(folder(), "image-" + System.currentTimeMillis() + ".jpg");
        if (requestCode == 294) {
            if (!captureFile().renameTo(chosen)) {
                listener.onError("No picture was taken");
                return;
            }
        } else {
            if (data == null || data.getData() == null) {
                listener.onError("No image was picked");
                return;
            }
            try {
                copy(data.getData(), chosen);
            } catch (Exception e) {
                listener.onError("The image could not be read: " + e.getMessage());
                return;
            }
        }
        listener.onImageChosen(new ChosenImage(chosen.getAbsolutePath()));
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "bichooser");
    }

    private static File captureFile() {
        return new File(folder(), "capture.jpg");
    }

    private void copy(Uri uri, File target) throws Exception {
        target.getParentFile().mkdirs();
        InputStream in = activity.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
