/*
 * Decodes a GIF resource into a Movie and animates it by redrawing itself on every frame.
 * setMovieResource loads the movie and restarts the clock. onMeasure sizes the view to the movie.
 * onDraw picks the movie time from the elapsed uptime and schedules the next frame.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF resource (a loading or empty-list picture) in a loop.
 */
public class GifMovieView extends View {
    private Movie movie;
    /**
     * Uptime in ms of the first frame drawn since the last load; 0 means the clock starts on the
     * next draw.
     */
    private long start;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        start = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Without a movie the view measures like a plain View; with one, it asks for the movie's
        // own size within the given specs.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start == 0) {
            start = now;
        }
        // A zero duration falls back to 1000 ms so the modulo never divides by zero; e.g. duration
        // 800 with 2000 ms elapsed gives time 400.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
        // Invalidating from onDraw keeps frames coming for as long as the view is drawn.
        invalidate();
    }
}
