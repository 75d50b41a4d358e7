/*
 * Test helper that draws a gesture lock pattern as one finger stroke over the view's 3x3 grid,
 * then idles the host so the view reacts.
 */
package com.minonix.iportal.mine;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.view.GestureLockView;

/** Draws a pattern on a gesture view with the finger, point by point (points 0-8, row by row). */
public class LockDraw {

    public static void draw(GestureLockView view, int... points) {
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        if (cell <= 0) {
            throw new IllegalStateException("the gesture view has no size");
        }
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The grid is a centred square of side 3*cell; point 4 on a 300x400 view gives cell
            // 100, x = 0 + 100 + 50 = 150, y = 50 + 100 + 50 = 200.
            float x = (view.getWidth() - cell * 3) / 2 + cell * (points[i] % 3) + cell / 2;
            float y = (view.getHeight() - cell * 3) / 2 + cell * (points[i] / 3) + cell / 2;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart, and the UP event comes 5 ms after the last move at the same
            // spot.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            if (i == points.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        AppHost.idle();
    }
}
