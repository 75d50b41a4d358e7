/*
 * Stand-in for the app's modified viewpagerindicator RoundCirclePageIndicator (not in the served
 * viewpagerindicator): a row of round dots under an androidx ViewPager, the current page's dot
 * filled. setCurrentItem moves the pager; getViewPager gives it back (for auto-scrolling).
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class RoundCirclePageIndicator extends View {
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private int mCurrentPage;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The filled dot jumps on selection here, while viewpagerindicator's
            // CirclePageIndicator slides it along with the scroll offset unless snap is set.
            mCurrentPage = position;
            invalidate();
        }
    };

    public RoundCirclePageIndicator(Context context) {
        this(context, null);
    }

    public RoundCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius and colours are fixed in this stub, while viewpagerindicator's
        // CirclePageIndicator reads them from layout attributes and its style.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mGap = mRadius * 2;
        mPagePaint.setColor(0x88ffffff);
        mFillPaint.setColor(0xffffffff);
    }

    public void setViewPager(ViewPager viewPager, int initialPosition) {
        if (mViewPager == viewPager) {
            setCurrentItem(initialPosition);
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mPageListener);
        setCurrentItem(initialPosition);
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * With no pager bound, this only records the page, while viewpagerindicator's
     * CirclePageIndicator throws IllegalStateException then.
     */
    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
        mCurrentPage = item;
        invalidate();
    }

    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    private int count() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = count();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * mRadius * 2 + Math.max(0, count - 1) * mGap + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + mRadius * 2 + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) {
            return;
        }
        float total = count * mRadius * 2 + (count - 1) * mGap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + mRadius + i * (mRadius * 2 + mGap);
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage % count ? mFillPaint : mPagePaint);
        }
    }
}
