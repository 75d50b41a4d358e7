/*
 * Displays one picture that starts fitted and centred, and lets touch gestures zoom and pan it by
 * changing a single Matrix. Every change goes through zoomBy or a scroll, and both call keepInside
 * before applying the matrix. fit resets the matrix and the scale field together whenever the
 * picture or the view size changes. The scale field tracks the zoom relative to the fitted size,
 * so 1 means fitted. The gesture callbacks and the touch handler read it to choose between zooming
 * in, zooming out and letting the parent take the swipe.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A picture that fits the view and can be zoomed (pinch, or double tap for 2x and back, up to
 * 4x) and moved while zoomed. A pager around it gets the swipes while it is not zoomed.
 */
public class ZoomImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * This is the zoom relative to the fitted picture, kept between 1 and MAX_SCALE by zoomBy; it
     * is never read back from the matrix.
     */
    private float scale = 1f;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX lets setImageMatrix place the picture; any other scale type would ignore the
        // matrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap zooms from fitted to 2x, or from any zoom back to fitted: at scale
                // 3 the factor is 1/3, and zoomBy turns that into a call to fit.
                zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning only works while zoomed; at fitted size the drag moves nothing.
                if (scale > 1f) {
                    // The scroll distances are the finger's movement reversed, so negating them
                    // makes the picture follow the finger.
                    matrix.postTranslate(-dx, -dy);
                    keepInside();
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag within one gesture are both
        // handled.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // while zoomed the picture moves instead of the pager
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        // Returning true keeps this view as the target for the rest of the gesture, so later move
        // and up events reach the detectors.
        return true;
    }

    // the whole picture in the middle of the view
    private void fit() {
        Drawable d = getDrawable();
        // Before the first layout the view has no size, so this returns early and onSizeChanged
        // fits the picture later. Drawables without an intrinsic size are left as they are.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio: a 2000x1000 picture in a 1000x1000 view becomes 1000x500,
        // with 250 px above and below it.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        // The requested zoom is clamped and the factor is recomputed from what is left. At scale 3
        // a pinch of 2 asks for 6 and gets 4, so the matrix is scaled by 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        // Back at 1, the fitted matrix is rebuilt rather than scaled, which also drops any offset
        // left over from panning.
        if (scale == 1f) {
            fit();
            return;
        }
        matrix.postScale(factor, factor, x, y);
        keepInside();
        setImageMatrix(matrix);
    }

    // no empty band between the picture's edge and the view's where the picture is larger
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // These are the picture's bounds in view coordinates after the current matrix is applied.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0;
        float dy = 0;
        // A side narrower than the view is centred: 800 px wide with left at 50 in a 1000 px view
        // moves by 100 - 50 = 50. A wider side moves only to close a gap at one edge.
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
    }
}
