// Stand-in for SimpleCropView's CropCallback: receives the cropped image, on the thread that
// started the crop.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
