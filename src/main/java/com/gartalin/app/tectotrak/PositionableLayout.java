package com.gartalin.app.tectotrak;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ViewGroup with exactly one ImageView, which the user drags with one finger and pinch-scales with
 * two. lockLayout stops new drags.
 */
public class PositionableLayout extends ViewGroup{
    private boolean interceptTouch;
    private int lastTouchX, lastTouchY;
    private int pointerIdLastDownEventOnChild;
    private int childTop, childLeft, childRight, childBottom;
    private ImageView childImageView;
    private float childImageViewLastAlpha;
    private float scaleFactor = 1.f;
    private boolean lockLayout = false;

    // Minimum movement distance before a move counts as a drag
    private final int scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();


    // A simple listener that updates scale factor
    private ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scaleFactor *= detector.getScaleFactor();

                    // Scale is clamped to [0.5, 5], e.g. 4.0 × 1.5 = 6.0 becomes 5.0.
                    scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 5.0f));

                    requestLayout();
                    return true;
                }
            });

    public PositionableLayout(Context context) {
        super(context);
    }

    public PositionableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The child is measured unscaled, and scaleFactor is applied only in onLayout.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Handle one child
        if (getChildCount() > 1)
            throw new IllegalStateException("This viewgroup supports one child only");
        // With no child, getChildAt(0) is null and the instanceof check below throws.
        View child = getChildAt(0);
        if (!(child instanceof ImageView))
            throw new IllegalStateException("This viewgroup supports ImageViews only");

        childImageView = (ImageView)child;

        // Take into considerations the scale factor, see updateLayout as well.
        int childWidth = (int)(child.getMeasuredWidth()*scaleFactor);
        int childHeight = (int)(child.getMeasuredHeight()*scaleFactor);

        // With no recorded touch position (0, 0), center the child in the viewgroup;
        // otherwise center it on the last touch position.
        if (getLastTouchX() == 0 && getLastTouchY() == 0) {
            childLeft = getMeasuredWidth() / 2 - childWidth / 2;
            childTop = getMeasuredHeight() / 2 - childHeight / 2;
        }
        else {
            childLeft = getLastTouchX() - childWidth / 2;
            childTop = getLastTouchY() - childHeight / 2;
        }

        childRight = childLeft + childWidth;
        childBottom = childTop + childHeight;
        child.layout(childLeft, childTop, childRight, childBottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // We intercept the touch events depending if down events is in child view hotspot

        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !lockLayout) {
            float x = e.getX();
            float y = e.getY();

            // Down events outside the child's current bounds (edges inclusive) pass through to the
            // child.
            if (x < childLeft || x > childRight || y < childTop || y > childBottom)
                return false;

            // The pointer id is kept so moves belonging to another gesture are ignored.
            pointerIdLastDownEventOnChild = e.getPointerId(0);
            setLastTouchX((int) x);
            setLastTouchY((int) y);
            interceptTouch = true;

            // Set child transparent while it is being dragged
            childImageViewLastAlpha = childImageView.getAlpha();
            childImageView.setAlpha(0.45f);
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Handle gesture; a cancel ends the drag however many pointers it carries
        if (e.getPointerCount() == 1 || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down event is consumed only if it was intercepted on the child.
                    return interceptTouch;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Reset child transparency level
                    childImageView.setAlpha(childImageViewLastAlpha);
                    interceptTouch = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Discard previous gestures, if any
                    if (pointerIdLastDownEventOnChild != e.getPointerId(0) || lockLayout)
                        return false;
                    updateLayout(e);
                    return true;
            }
        } else if (e.getPointerCount() == 2) {
            // Other events with two pointers go only to the scale detector, never to dragging.
            return scaleGestureDetector.onTouchEvent(e);
        }
        return false;
    }

    private void updateLayout(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The slop test is per axis, e.g. with slop 16 a move of 10 px in x and 20 px in y
        // relayouts. The last point is updated only past the slop, so the child then jumps by the
        // whole distance.
        int dx = (int)Math.abs(x - getLastTouchX());
        int dy = (int)Math.abs(y - getLastTouchY());

        // Ignore movements shorter than the touch slop
        if (dx > scaledTouchSlop || dy > scaledTouchSlop) {
            setLastTouchX((int)x);
            // A negative y is not stored, so the center does not follow above the top edge; x is
            // not clamped.
            if (y >= 0)
                setLastTouchY((int)y);
            requestLayout();
        }
    }

    public int getLastTouchX() {
        return lastTouchX;
    }

    public void setLastTouchX(int lastTouchX) {
        this.lastTouchX = lastTouchX;
    }

    public int getLastTouchY() {
        return lastTouchY;
    }

    public void setLastTouchY(int lastTouchY) {
        this.lastTouchY = lastTouchY;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        // The value is neither clamped nor followed by a relayout, so it takes effect at the next
        // layout.
        this.scaleFactor = scaleFactor;
    }

    public void lockLayout(boolean lock){
        this.lockLayout = lock;
    }
}
