/*
 * Draws a 3x3 pattern lock and turns a finger path into a string of point indices. onTouchEvent
 * collects points hit within a third of a cell from their centres, each only once. On lift,
 * complete() checks the minimum length in setting mode and passes the digits to the listener. The
 * caller judges the pattern with verifyPassword or resetPassWord against the stored hash, and can
 * mark it red and clear it later. Drawing reads the same selected list and the last touch
 * position.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Nine points in a 3x3 grid; the user draws a pattern through them and the listener gets it as
 * the digits of the points in order (0-8, row by row). The gesture of a user is kept in the sys
 * pref "gestureLock"+userId as JSON {password: MD5 of the pattern, openClose: 1}.
 * Log-set tag 1 (unlock) reports every pattern; tag 2 (set a new one) needs three points at least.
 */
public class GestureLockView extends View {

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    private static final int MIN_POINTS = 3;

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Point indices in the order they were hit, without repeats; this order gives the pattern's
     * digits.
     */
    private final List<Integer> selected = new ArrayList<>();
    private OnCompleteListener listener;
    private int logSetTag = 1;
    private boolean error;
    /**
     * True from a down until the up or cancel; moves outside that span add no points.
     */
    private boolean drawing;
    private float touchX;
    private float touchY;
    /**
     * One instance, so removeCallbacks can drop a pending delayed clear.
     */
    private final Runnable clear = () -> clearPassword();

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStrokeWidth(6f);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /** 1: unlocking, 2: setting a new gesture. */
    public void setLogSetTag(int tag) {
        logSetTag = tag;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /** Stores the pattern as the current user's gesture; false when nobody is logged in. */
    public boolean resetPassWord(String password, Context context) {
        long userId = SeuMobileUtil.getCurrentUserId();
        // A userId of 0 counts as nobody logged in; an empty pattern is refused as well.
        if (userId == 0 || password == null || password.length() == 0) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            // Only the MD5 of the pattern is stored, together with openClose set to 1.
            json.put("password", MdUtil.MD5(password));
            json.put("openClose", 1);
            PreferenceUtil.getInstance(context).savePersistSys("gestureLock" + userId, json.toString());
            return true;
        } catch (JSONException e) {
            SeuLogUtil.error(e);
            return false;
        }
    }

    /** Whether the pattern is the current user's gesture. */
    public boolean verifyPassword(Context context, String password) {
        long userId = SeuMobileUtil.getCurrentUserId();
        String lock = PreferenceUtil.getInstance(context).queryPersistSysString("gestureLock" + userId);
        // No user or no stored value means no match.
        if (userId == 0 || lock.length() == 0) {
            return false;
        }
        try {
            // The drawn pattern's MD5 is compared with the stored password field; a missing field
            // gives an empty string and so no match.
            return MdUtil.MD5(password).equals(new JSONObject(lock).optString("password"));
        } catch (JSONException e) {
            SeuLogUtil.error(e);
            return false;
        }
    }

    /** Shows the drawn pattern as wrong until it is cleared. */
    public void markError() {
        error = true;
        invalidate();
    }

    public void clearPassword() {
        // A pending delayed clear is dropped so it cannot wipe a pattern drawn later.
        removeCallbacks(clear);
        selected.clear();
        error = false;
        drawing = false;
        invalidate();
    }

    /** Clears the pattern after the delay, so the user sees it (and a mark) first. */
    public void clearPassword(long delayMillis) {
        // Replacing the callback rather than adding another means only the latest delay counts.
        removeCallbacks(clear);
        postDelayed(clear, delayMillis);
    }

    // ---- geometry: the grid is a square centred in the view

    private float cell() {
        // A cell is a third of the shorter side; a 300x450 view gives cells of 100.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        // Leftover width is split on both sides; with width 300 and cell 100, point 5 (column 2)
        // is at 0 + 200 + 50 = 250.
        return (getWidth() - cell() * 3) / 2 + cell() * (point % 3) + cell() / 2;
    }

    private float centerY(int point) {
        return (getHeight() - cell() * 3) / 2 + cell() * (point / 3) + cell() / 2;
    }

    /** The point under (x, y), or -1. */
    private int pointAt(float x, float y) {
        // The hit radius is a third of a cell, larger than the drawn dot radius of a sixth, so
        // points are easier to catch.
        float radius = cell() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch first wipes any old pattern, error mark or pending clear.
                clearPassword();
                drawing = true;
                addPoint(pointAt(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addPoint(pointAt(touchX, touchY));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    addPoint(pointAt(touchX, touchY));
                    drawing = false;
                    complete();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPassword();
                break;
        }
        // Every event redraws, so the line to the finger follows it.
        invalidate();
        return true;
    }

    private void addPoint(int point) {
        // Misses (-1) and points already used are ignored, so crossing a point again adds nothing.
        if (point >= 0 && !selected.contains(point)) {
            selected.add(point);
        }
    }

    private void complete() {
        // A lift with no point hit calls no listener.
        if (selected.isEmpty()) {
            return;
        }
        // In setting mode (tag 2) a pattern under three points shows red for 500 ms and is then
        // cleared without telling the listener.
        if (logSetTag == 2 && selected.size() < MIN_POINTS) {
            markError();
            clearPassword(500);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Indices are single digits, so the string is them in order; an L through 0, 3, 6, 7 gives
        // 0367.
        for (int p : selected) {
            sb.append(p);
        }
        if (listener != null) {
            listener.onComplete(sb.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = error ? Color.RED : Color.parseColor("#1E88E5");
        // Dots have a sixth of a cell as radius; selected ones are filled in the current colour,
        // the others outlined in grey.
        float radius = cell() / 6;
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            pointPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            pointPaint.setStrokeWidth(4f);
            pointPaint.setColor(on ? color : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), radius, pointPaint);
        }
        linePaint.setColor(color);
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
                    centerX(selected.get(i)), centerY(selected.get(i)), linePaint);
        }
        // While drawing, a line runs from the last point to the finger.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
    }
}
