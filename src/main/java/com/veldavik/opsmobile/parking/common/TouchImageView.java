package com.veldavik.opsmobile.parking.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a two-finger pinch (1x to 4x, around its centre) and pans with one
 * finger while zoomed in. The pan is kept within the zoomed image, so no empty border shows.
 * While zoomed in it keeps the touch from its parent, so a ViewPager does not turn the page.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private float scale = MIN_SCALE;
    private float lastX;
    private float lastY;
    // Set when a finger goes down or up, so the next move only records where the remaining
    // finger is instead of panning by the jump between two fingers.
    private boolean restartPan = true;

    public TouchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(MIN_SCALE, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                setScaleX(scale);
                setScaleY(scale);
                clampTranslation();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                restartPan = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    // The event is in this view's own, scaled and moved, coordinates; convert it
                    // to the parent's so the pan follows the finger one to one.
                    float x = (event.getX() - getPivotX()) * scale + getPivotX() + getTranslationX();
                    float y = (event.getY() - getPivotY()) * scale + getPivotY() + getTranslationY();
                    if (!restartPan && scale > MIN_SCALE) {
                        setTranslationX(getTranslationX() + x - lastX);
                        setTranslationY(getTranslationY() + y - lastY);
                        clampTranslation();
                    }
                    lastX = x;
                    lastY = y;
                    restartPan = false;
                }
                break;
        }

        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > MIN_SCALE || event.getPointerCount() > 1);
        }
        return true;
    }

    private void clampTranslation() {
        float maxX = (scale - 1) * getWidth() / 2;
        float maxY = (scale - 1) * getHeight() / 2;
        setTranslationX(Math.max(-maxX, Math.min(getTranslationX(), maxX)));
        setTranslationY(Math.max(-maxY, Math.min(getTranslationY(), maxY)));
    }
}
