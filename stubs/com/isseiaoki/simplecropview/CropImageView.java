// Stand-in for SimpleCropView's CropImageView: an ImageView that shows an image with the crop
// frame (the largest centred frame of the mode's ratio, or the frame given to load) left clear of
// the overlay colour, and crops that frame. The frame cannot be moved by touch.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_4_3(4, 3), FIT_IMAGE(0, 0);

        final int ratioX;
        final int ratioY;

        CropMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    private CropMode cropMode = CropMode.FIT_IMAGE;
    private int overlayColor;
    private RectF initialFrame;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
        invalidate();
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri uri) {
        return new CropRequest(uri);
    }

    /**
     * The crop frame in pixels of the shown image, or null while no image is shown.
     */
    public RectF getActualCropRect() {
        if (getDrawable() == null) {
            return null;
        }
        return frame(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
    }

    private RectF frame(int width, int height) {
        if (initialFrame != null) {
            return new RectF(initialFrame);
        }
        float w = width;
        float h = height;
        if (cropMode.ratioX > 0) {
            if (width * cropMode.ratioY > height * cropMode.ratioX) {
                w = height * cropMode.ratioX / (float) cropMode.ratioY;
            } else {
                h = width * cropMode.ratioY / (float) cropMode.ratioX;
            }
        }
        float left = (width - w) / 2;
        float top = (height - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    private Bitmap decode(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = getActualCropRect();
        if (frame == null) {
            return;
        }
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.save();
        canvas.clipRect(frame, Region.Op.DIFFERENCE);
        canvas.drawColor(overlayColor);
        canvas.restore();
    }

    public class LoadRequest {

        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public LoadRequest initialFrameRect(RectF frame) {
            initialFrame = frame;
            return this;
        }

        // The whole image is always shown.
        public LoadRequest useThumbnail(boolean useThumbnail) {
            return this;
        }

        /**
         * The image is decoded and shown on the calling thread, and the callback runs before
         * execute returns, while the library loads on a background thread and calls back later.
         */
        public void execute(LoadCallback callback) {
            Bitmap bitmap;
            try {
                bitmap = decode(uri);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            // Shown at one drawable unit per image pixel, so the frame maps through the image matrix.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            setImageBitmap(bitmap);
            callback.onSuccess();
        }
    }

    public class CropRequest {

        private final Uri uri;

        CropRequest(Uri uri) {
            this.uri = uri;
        }

        /**
         * The crop also runs on the calling thread before execute returns, while the library crops
         * on a background thread and delivers the result afterwards.
         */
        public void execute(CropCallback callback) {
            Bitmap cropped;
            try {
                Bitmap source = decode(uri);
                RectF frame = frame(source.getWidth(), source.getHeight());
                cropped = Bitmap.createBitmap(source, Math.round(frame.left), Math.round(frame.top),
                        Math.round(frame.width()), Math.round(frame.height()));
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(cropped);
        }
    }
}
