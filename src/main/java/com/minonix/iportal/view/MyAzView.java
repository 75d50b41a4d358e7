/*
 * Draws 27 index labels stacked in equal horizontal bands and maps the vertical position of a
 * touch to one of those bands. onTouchEvent stores the touched index in chosen, and onDraw paints
 * that label red. The listener is called only when the finger enters a different band; lifting or
 * cancelling clears the highlight without calling it. Both methods take the band height as the
 * view height divided by LETTERS.length, so drawing and hit testing line up.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z bar beside a contact list: the letters one under another; touching or sliding over it
 * reports the letter under the finger, once each time it changes.
 */
public class MyAzView extends View {
    static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private OnTouchingLetterChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted letter, or -1 while no finger is down.
     */
    private int chosen = -1;

    public MyAzView(Context context) {
        super(context);
    }

    public MyAzView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getHeight() / (float) LETTERS.length;
        // The text fits the smaller of the band height and the view width; e.g. height 540 and
        // width 30 give cell 20 and size min(16, 24) = 16.
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.RED : Color.GRAY);
            // The baseline sits a fifth of a band above the band's bottom, so label i is drawn
            // inside the band from cell*i to cell*(i+1).
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast truncates: with height 540, y 100 gives 100/540*27 = 5.0, which is index 5
        // ("F"). A y more than one band above the view gives a negative index and a y below it
        // gives 27 or more; the range check below rejects both.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                invalidate();
                break;
            default:
                // Only a new in-range band sets chosen and calls the listener, so sliding within
                // one letter reports it once.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the move and up events of the gesture
        // coming to this view.
        return true;
    }
}
