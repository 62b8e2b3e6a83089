/*
 * Draws its picture through one image matrix built from two parts: baseMatrix fits the drawable
 * into the view, and zoomMatrix carries the user's scale and pan on top of it. baseMatrix is
 * rebuilt on each layout and each new URI. The gestures change only zoomMatrix: pinch scales
 * around the fingers, drag moves, and double tap steps through the zoom levels. Every change ends
 * in applyMatrix, which joins the two parts and then shifts zoomMatrix so that the picture stays
 * inside the view's bounds.
 */
package com.caltanix.sdk.utils.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the view and lets the user zoom it (pinch, double tap)
 * and move it; a single tap is a click.
 */
public class PhotoView extends ImageView {
    /**
     * A zoom of 1 shows the whole picture as fitted, so the picture can never be made smaller than
     * the view fit.
     */
    private static final float MINIMUM_SCALE = 1f;
    /**
     * Lets a scale that lands just under a level count as that level, for example 1.7499 after
     * postScale counts as 1.75.
     */
    private static final float SCALE_TOLERANCE = 0.01f;

    private float mediumScale = 1.75f;
    private float maximumScale = 3f;

    /**
     * baseMatrix maps drawable pixels to the fitted picture; zoomMatrix works in view pixels on
     * top of it; drawMatrix is their product, rebuilt on every apply.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    /**
     * Reused for each getValues call, so a gesture allocates no array.
     */
    private final float[] matrixValues = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        // ImageView uses setImageMatrix only when the scale type is MATRIX, so this setting is
        // needed for every zoom to show.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom to the range 1 to maximumScale. For example, at zoom 2 a
                // pinch factor of 2 asks for 4, which is clamped to 3.
                float target = Math.max(MINIMUM_SCALE, Math.min(maximumScale, getScale() * detector.getScaleFactor()));
                zoomTo(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a pinch is running, the scroll detector also sees moving fingers; ignoring
                // those events leaves the move to the scale gesture alone.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // GestureDetector gives the distance as the old position minus the new one, so the
                // distance is negated to make the picture follow the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target;
                // With the defaults, double taps cycle 1 → 1.75 → 3 → 1, and the zoom is centred
                // on the tapped point each time.
                if (scale < mediumScale - SCALE_TOLERANCE) {
                    target = mediumScale;
                } else if (scale < maximumScale - SCALE_TOLERANCE) {
                    target = maximumScale;
                } else {
                    target = MINIMUM_SCALE;
                }
                zoomTo(target, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Taken as given: onScale clamps to this value, while onDoubleTap uses it and mediumScale
     * without clamping.
     */
    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A new picture starts unzoomed, so the old pan and zoom do not carry over.
        zoomMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view's size is known only after layout, and updateBaseMatrix does nothing while the
        // width or height is 0.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the down event, so the rest of the
        // gesture keeps arriving.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * zoomMatrix only ever gets uniform scales and translations, so MSCALE_X is the zoom factor.
     */
    private float getScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // The factor is relative to the current zoom. For example, going from 1.75 to 3 scales by
        // about 1.714, and scaling around the focus point keeps that point still.
        float factor = scale / getScale();
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Fits the picture in the view, centred. */
    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER keeps the aspect ratio, fits the whole picture and centres it. For example, a
        // 2000×1000 picture in a 1000×1000 view becomes 1000×500 at y 250.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    /** Draws with the fit and the zoom, keeping the picture centred when smaller than the view and without gaps at the edges otherwise. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            float dx = boundsOffset(displayRect.left, displayRect.right, getWidth());
            float dy = boundsOffset(displayRect.top, displayRect.bottom, getHeight());
            // The correction is written into zoomMatrix too, so that it lasts and the next gesture
            // starts from the clamped position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Gives the shift for one axis. When the picture fits, it is centred: size 500 in a view of
     * 1000 with start 100 gives 150. When the picture is larger, a gap is closed: start 50 and end
     * 1550 give -50, and start -600 and end 900 give 100.
     */
    private static float boundsOffset(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
