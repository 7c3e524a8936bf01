// Stand-in for SimpleCropView's LoadCallback: told whether CropImageView could load its image.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
