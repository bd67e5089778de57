package com.lorsalix.petlove.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed with two fingers or a double tap and moved with one
 * finger. The picture first fits the middle of the view (FIT_CENTER); zoom
 * goes from that fit (1x) to MAX_SCALE, and a double tap switches between 1x and DOUBLE_TAP_SCALE.
 * A new picture starts at the fit again. While the picture is zoomed and can still move, the
 * parent (e.g. a ViewPager) is kept from taking the drag (canScrollHorizontally), and so is a
 * pinch.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /** Fits the picture into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan on top of baseMatrix. */
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF rect = new RectF();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // A double tap zooms in steps here, so the detector's double-tap-and-drag zoom stays off.
        scaleDetector.setQuickScaleEnabled(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1f) {
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    keepInBounds();
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * The picture is always fitted into the middle (FIT_CENTER); the view itself draws with MATRIX.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null)
            return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        ViewParent parent = getParent();
        if (parent != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                parent.requestDisallowInterceptTouchEvent(false);
            else if (event.getPointerCount() > 1)
                parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * The zoomed picture can still move that way (negative: towards its left edge). A ViewPager
     * asks this before taking a drag, so it turns the page only at the picture's edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null || getScale() <= 1.01f)
            return false;
        RectF r = displayRect();
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        return direction < 0 ? r.left < -0.5f : r.right > vw + 0.5f;
    }

    /** Back to the fit: recomputes the base matrix for the current picture and view size. */
    private void resetZoom() {
        // The ImageView constructor may set a drawable before the fields are ready.
        if (userMatrix == null)
            return;
        userMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** The user's zoom factor over the fit (1 = fitted). */
    private float getScale() {
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        userMatrix.postScale(target / scale, target / scale, focusX, focusY);
        keepInBounds();
        applyMatrix();
    }

    /** The picture's bounds on screen with the current matrices. */
    private RectF displayRect() {
        Drawable d = getDrawable();
        if (d == null)
            return null;
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Moves the picture so it leaves no gap at an edge while larger than the view, and centres it
     * on an axis where it is smaller.
     */
    private void keepInBounds() {
        RectF r = displayRect();
        if (r == null)
            return;
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        if (r.width() <= vw)
            dx = (vw - r.width()) / 2f - r.left;
        else if (r.left > 0)
            dx = -r.left;
        else if (r.right < vw)
            dx = vw - r.right;
        if (r.height() <= vh)
            dy = (vh - r.height()) / 2f - r.top;
        else if (r.top > 0)
            dy = -r.top;
        else if (r.bottom < vh)
            dy = vh - r.bottom;
        userMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }
}
