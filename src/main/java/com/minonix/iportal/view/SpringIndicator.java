/*
 * Draws one rounded pill per pager page, centred in the view; the selected page is wider and in
 * primaryColor, and the others are light grey. setViewPager moves the page listener to the new
 * pager and takes its current page and the given page count. The listener redraws on each
 * selection. The page count is used as given and is not read from the pager's adapter.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.minonix.iportal.R;

/**
 * Page dots under a pager of app pages: one per page, the current one wide and coloured.
 */
public class SpringIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the dot height, 3 dp in pixels; every other size derives from it.
     */
    private final float radius;
    private ViewPager viewPager;
    private int pageCount;
    private int current;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            current = position;
            invalidate();
        }
    };

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager viewPager, int pageCount) {
        if (this.viewPager != null) {
            // The listener leaves the old pager, so only the latest pager drives current.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        this.pageCount = pageCount;
        this.current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(pageListener);
        invalidate();
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for zero pages or one page.
        if (pageCount < 2) {
            return;
        }
        float gap = radius * 3;
        float wide = radius * 4;
        // Row width is pageCount−1 gaps of 3r, one wide pill of 4r and pageCount−1 round dots of
        // 2r; e.g. r 6 and 4 pages give 54 + 24 + 36 = 114 px.
        float total = (pageCount - 1) * gap + wide + (pageCount - 1) * radius * 2;
        float x = (getWidth() - total) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            boolean on = i == current;
            paint.setColor(on ? ContextCompat.getColor(getContext(), R.color.primaryColor) : 0xffcccccc);
            float w = on ? wide : radius * 2;
            // Corner radius r on both axes rounds the ends fully, so a 2r-wide dot becomes a
            // circle.
            canvas.drawRoundRect(x, cy - radius, x + w, cy + radius, radius, radius, paint);
            x += w + gap;
        }
    }
}
