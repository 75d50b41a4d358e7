/*
 * A TextureView that can be clipped to a rounded rectangle whose corner radius is set beforehand.
 */
package com.minonix.iportal.mine.face;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A camera preview clipped to a rounded square (a circle when the radius is half the side).
 */
public class RoundTextureView extends TextureView {
    /**
     * Corner radius in pixels, with 0 giving square corners; setRadius alone redraws nothing, so
     * set it before calling turnRound.
     */
    private int radius = 0;

    public RoundTextureView(Context context) {
        super(context);
    }

    public RoundTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /** Clips the view to its rounded outline. */
    public void turnRound() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is read each time the outline is asked for, so a later setRadius
                // takes effect at the next outline pass.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
        // Makes the view compute its outline again now, with the current size and radius.
        invalidateOutline();
    }
}
