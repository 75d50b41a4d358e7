/*
 * Draws a bar filled with a gradient through evenly spaced colour stops and tracks a fraction,
 * position, from 0 to 1 along it. onTouchEvent maps the touch coordinate on the bar's axis to
 * position, tells the listener and redraws. onDraw paints the gradient and a white outlined thumb
 * at that fraction. getColor blends the two stops around the position in RGB, so the reported
 * colour follows the same stops the bar is drawn with.
 */
package com.minonix.iportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar whose colour runs through the given colours (a rainbow unless set); dragging along it
 * picks the colour under the finger.
 */
public class ColorPicker extends View {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Callbacks fired from onTouchEvent: start on the down event, stop on up or cancel, and
     * onColorChanged after every touch event, those two included.
     */
    public interface OnColorPickerChangeListener {
        void onColorChanged(ColorPicker picker, int color);

        void onStartTrackingTouch(ColorPicker picker);

        void onStopTrackingTouch(ColorPicker picker);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Orientation orientation = Orientation.HORIZONTAL;
    /**
     * Red at both ends gives the two ends of the bar the same colour; seven stops make six equal
     * segments.
     */
    private int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    /**
     * Fraction of the bar's length, kept within 0 to 1 by onTouchEvent; it starts at 0, the first
     * stop.
     */
    private float position;
    private OnColorPickerChangeListener listener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4f);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setColors(int... colors) {
        if (colors == null || colors.length == 0) {
            return;
        }
        // A single colour is doubled so colorAt always has a pair to blend and the gradient gets
        // two stops; longer arrays are cloned so later changes to the caller's array do not reach
        // the view.
        this.colors = colors.length == 1 ? new int[]{colors[0], colors[0]} : colors.clone();
        invalidate();
    }

    public void setOnColorPickerChangeListener(OnColorPickerChangeListener listener) {
        this.listener = listener;
    }

    /** The colour at the thumb. */
    public int getColor() {
        return colorAt(position);
    }

    /** The colour at a fraction (0..1) of the bar. */
    int colorAt(float fraction) {
        // The clamped fraction is scaled to a stop index: with the seven default stops, 0.25 gives
        // f = 1.5, halfway through segment 1, yellow to green.
        float f = Math.max(0f, Math.min(1f, fraction)) * (colors.length - 1);
        // Without this cap a fraction of 1 would give i = 6 and read colors[7]; capped, i = 5 and
        // t = 1, which returns the last stop exactly.
        int i = Math.min((int) f, colors.length - 2);
        float t = f - i;
        int a = colors[i];
        int b = colors[i + 1];
        // Each channel is blended linearly and truncated, and alpha is always 255; halfway from
        // yellow to green, red is 255 - 255 * 0.5 = 127.5, so 127, with green 255 and blue 0.
        return Color.argb(255,
                (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private float length() {
        return orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout the length is 0; refusing the touch avoids dividing by it below.
        if (length() <= 0) {
            return false;
        }
        float along = orientation == Orientation.HORIZONTAL ? event.getX() : event.getY();
        // Every event, down, up and cancel included, moves the thumb; a finger past either end
        // pins it at 0 or 1.
        position = Math.max(0f, Math.min(1f, along / length()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        if (listener != null) {
            listener.onColorChanged(this, getColor());
        }
        invalidate();
        // Returning true claims the gesture, so the following move and up events reach this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        boolean horizontal = orientation == Orientation.HORIZONTAL;
        // The gradient is rebuilt on each draw so a new orientation, size or set of colours takes
        // effect; null positions spread the stops evenly, matching colorAt's equal segments.
        barPaint.setShader(new LinearGradient(0, 0, horizontal ? w : 0, horizontal ? 0 : h,
                colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, barPaint);
        // The thumb is an 8 pixel wide outline centred on the position, so at either end half of
        // it falls outside the view.
        float at = position * (horizontal ? w : h);
        if (horizontal) {
            canvas.drawRect(at - 4, 0, at + 4, h, thumbPaint);
        } else {
            canvas.drawRect(0, at - 4, w, at + 4, thumbPaint);
        }
    }
}
