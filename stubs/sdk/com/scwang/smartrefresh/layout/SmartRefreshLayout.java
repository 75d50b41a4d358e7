/*
 * Stand-in for SmartRefreshLayout v1's SmartRefreshLayout: a FrameLayout around one content view
 * that, when the content cannot scroll further, lets the user pull down to refresh or pull up to
 * load more. The header sits above the content and the footer below it; both move with the
 * content. Releasing past the header (footer) height, or calling autoRefresh() (autoLoadMore()),
 * starts a refresh (load-more) and calls the listener on the main thread; finishRefresh()
 * (finishLoadMore()) moves back. A layout without a header or footer child of its own gets them
 * from the static default creators.
 */
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout, RefreshKernel {
    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;

    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private boolean mHeaderInitialized;
    private boolean mFooterInitialized;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = false;
    private boolean mManualLoadMore = false;
    private float mDragRate = 0.5f;
    private float mHeaderMaxDragRate = 2.5f;
    private float mFooterMaxDragRate = 2.0f;
    private int mHeaderHeight;
    private int mFooterHeight;

    private RefreshState mState = RefreshState.None;
    private int mSpinner;
    private ValueAnimator mAnimator;

    private float mTouchY;
    private boolean mDragging;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = dp2px(100);
        mFooterHeight = dp2px(60);
    }

    public static void setDefaultRefreshHeaderCreator(@NonNull DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(@NonNull DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    // ---- header and footer

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureHeaderFooter();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensureHeaderFooter();
    }

    private void ensureHeaderFooter() {
        if (mHeader == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof RefreshHeader) {
                    mHeader = (RefreshHeader) getChildAt(i);
                }
            }
            // With no creator and no header child, this stub has no header and a pull-down moves
            // only the content; the library falls back to its BezierRadarHeader.
            if (mHeader == null && sHeaderCreator != null) {
                mHeader = sHeaderCreator.createRefreshHeader(getContext(), this);
            }
            if (mHeader != null) {
                place(mHeader, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            }
        }
        if (mFooter == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof RefreshFooter) {
                    mFooter = (RefreshFooter) getChildAt(i);
                }
            }
            if (mFooter == null) {
                mFooter = sFooterCreator != null ? sFooterCreator.createRefreshFooter(getContext(), this)
                        : new ClassicsFooter(getContext());
            }
            place(mFooter, mFooterHeight, Gravity.BOTTOM);
        }
        moveSpinner(mSpinner, false);
    }

    private void place(RefreshInternal internal, int height, int gravity) {
        View view = internal.getView();
        ViewGroup.LayoutParams old = view.getLayoutParams();
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                old != null ? old.height : height, gravity);
        if (view.getParent() == this) {
            view.setLayoutParams(lp);
        } else {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, lp);
        }
    }

    private boolean isHeaderOrFooter(View child) {
        return (mHeader != null && child == mHeader.getView()) || (mFooter != null && child == mFooter.getView());
    }

    private int headerHeight() {
        return mHeader != null && mHeader.getView().getHeight() > 0 ? mHeader.getView().getHeight() : mHeaderHeight;
    }

    private int footerHeight() {
        return mFooter != null && mFooter.getView().getHeight() > 0 ? mFooter.getView().getHeight() : mFooterHeight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeader != null && !mHeaderInitialized && mHeader.getView().getHeight() > 0) {
            mHeaderInitialized = true;
            mHeader.onInitialized(this, headerHeight(), (int) (headerHeight() * mHeaderMaxDragRate));
        }
        if (mFooter != null && !mFooterInitialized && mFooter.getView().getHeight() > 0) {
            mFooterInitialized = true;
            mFooter.onInitialized(this, footerHeight(), (int) (footerHeight() * mFooterMaxDragRate));
        }
        moveSpinner(mSpinner, false);
    }

    /** Moves content, header and footer: a positive spinner shows the header, a negative one the footer. */
    private void moveSpinner(int spinner, boolean dragging) {
        mSpinner = spinner;
        int hh = headerHeight();
        int fh = footerHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mHeader != null && child == mHeader.getView()) {
                child.setTranslationY(spinner - hh);
            } else if (mFooter != null && child == mFooter.getView()) {
                child.setTranslationY(fh + spinner);
            } else {
                child.setTranslationY(spinner);
            }
        }
        if (mHeader != null && spinner >= 0) {
            mHeader.onMoving(dragging, spinner / (float) hh, spinner, hh, (int) (hh * mHeaderMaxDragRate));
        }
        if (mFooter != null && spinner <= 0) {
            mFooter.onMoving(dragging, -spinner / (float) fh, -spinner, fh, (int) (fh * mFooterMaxDragRate));
        }
    }

    private void animateSpinner(int target, final Runnable end) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mSpinner, target);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(a -> moveSpinner((Integer) a.getAnimatedValue(), false));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && end != null) {
                    end.run();
                }
            }
        });
        mAnimator.start();
    }

    private void setState(RefreshState state) {
        RefreshState old = mState;
        if (old == state) {
            return;
        }
        mState = state;
        if (mHeader != null) {
            mHeader.onStateChanged(this, old, state);
        }
        if (mFooter != null) {
            mFooter.onStateChanged(this, old, state);
        }
    }

    // ---- touch

    private View contentView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (!isHeaderOrFooter(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the view under (x, y) in v's coordinates, or one of its ancestors up to v, can scroll. */
    private static boolean canScroll(View v, int direction, float x, float y) {
        if (v.canScrollVertically(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View c = group.getChildAt(i);
                float cx = x + group.getScrollX() - c.getLeft() - c.getTranslationX();
                float cy = y + group.getScrollY() - c.getTop() - c.getTranslationY();
                if (c.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()) {
                    return canScroll(c, direction, cx, cy);
                }
            }
        }
        return false;
    }

    private boolean tryStartDrag(MotionEvent ev) {
        float dy = ev.getY() - mTouchY;
        if (mDragging || Math.abs(dy) <= mTouchSlop || mState != RefreshState.None) {
            return mDragging;
        }
        View content = contentView();
        if (content == null) {
            return false;
        }
        float cx = ev.getX() - content.getLeft();
        float cy = ev.getY() - content.getTop() - content.getTranslationY();
        if (dy > 0 && mEnableRefresh && !canScroll(content, -1, cx, cy)) {
            mDragging = true;
        } else if (dy < 0 && mEnableLoadMore && !canScroll(content, 1, cx, cy)) {
            mDragging = true;
        }
        if (mDragging) {
            mTouchY += dy > 0 ? mTouchSlop : -mTouchSlop;
        }
        return mDragging;
    }

    /**
     * Drags are found only by intercepting touches here. The library also takes part in nested
     * scrolling, so a nested-scrolling child's overscroll can move its header or footer.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return tryStartDrag(ev);
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                mDragging = false;
                return mEnableRefresh || mEnableLoadMore;
            case MotionEvent.ACTION_MOVE:
                if (tryStartDrag(ev)) {
                    onDrag((ev.getY() - mTouchY) * mDragRate);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    onRelease();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void onDrag(float offset) {
        if (mState == RefreshState.None || mState == RefreshState.PullDownToRefresh || mState == RefreshState.ReleaseToRefresh) {
            if (mState == RefreshState.None && offset < 0) {
                // first move went up: a pull-up
                onDragUp(offset);
                return;
            }
            int hh = headerHeight();
            int spinner = (int) Math.max(0, Math.min(offset, hh * mHeaderMaxDragRate));
            setState(spinner >= hh ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            moveSpinner(spinner, true);
        } else {
            onDragUp(offset);
        }
    }

    private void onDragUp(float offset) {
        int fh = footerHeight();
        int spinner = (int) Math.min(0, Math.max(offset, -fh * mFooterMaxDragRate));
        setState(-spinner >= fh ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        moveSpinner(spinner, true);
    }

    private void onRelease() {
        if (mState == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (mState == RefreshState.ReleaseToLoad) {
            startLoadMore();
        } else {
            setState(RefreshState.None);
            animateSpinner(0, null);
        }
    }

    // ---- refresh and load-more

    private void startRefresh() {
        setState(RefreshState.Refreshing);
        animateSpinner(headerHeight(), null);
        if (mHeader != null) {
            mHeader.onStartAnimator(this, headerHeight(), (int) (headerHeight() * mHeaderMaxDragRate));
        }
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        } else {
            finishRefresh(3000);
        }
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        animateSpinner(-footerHeight(), null);
        if (mFooter != null) {
            mFooter.onStartAnimator(this, footerHeight(), (int) (footerHeight() * mFooterMaxDragRate));
        }
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        } else {
            // Finishes at once with no listener, where the library waits about two seconds before
            // finishing.
            finishLoadMore();
        }
    }

    @Override
    public boolean autoRefresh() {
        ensureHeaderFooter();
        if (!mEnableRefresh || mState != RefreshState.None) {
            return false;
        }
        startRefresh();
        return true;
    }

    @Override
    public boolean autoLoadMore() {
        ensureHeaderFooter();
        if (!mEnableLoadMore || mState != RefreshState.None) {
            return false;
        }
        startLoadMore();
        return true;
    }

    @Override
    public RefreshLayout finishRefresh() {
        // Finishes with no delay. The library's no-argument finishRefresh keeps the refresh
        // showing for at least 300 ms after it started.
        return finishRefresh(0);
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        mHandler.postDelayed(() -> finish(RefreshState.Refreshing, RefreshState.RefreshFinish, mHeader), Math.max(0, delayed));
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        // Also finishes with no delay, where the library holds the loading state for at least 300
        // ms after it started.
        mHandler.post(() -> finish(RefreshState.Loading, RefreshState.LoadFinish, mFooter));
        return this;
    }

    private void finish(RefreshState running, RefreshState finishing, RefreshInternal internal) {
        if (mState != running) {
            return;
        }
        setState(finishing);
        // Always reports success to the header or footer. The library passes false when the caller
        // finished with a failure flag, which this stub does not offer.
        int more = internal != null ? internal.onFinish(this, true) : 0;
        mHandler.postDelayed(() -> animateSpinner(0, () -> {
            if (mState == finishing) {
                setState(RefreshState.None);
            }
        }), Math.max(0, more));
    }

    // ---- settings

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        mManualLoadMore = true;
        mEnableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    /** Also enables load-more, unless setEnableLoadMore was called. */
    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        mEnableLoadMore = mEnableLoadMore || (!mManualLoadMore && listener != null);
        return this;
    }

    @Override
    public RefreshLayout setFooterHeight(float dp) {
        mFooterHeight = dp2px(dp);
        if (mFooter != null) {
            ViewGroup.LayoutParams lp = mFooter.getView().getLayoutParams();
            if (lp != null) {
                lp.height = mFooterHeight;
                mFooter.getView().setLayoutParams(lp);
            }
        }
        return this;
    }

    @Override
    public RefreshLayout setHeaderMaxDragRate(float rate) {
        mHeaderMaxDragRate = rate;
        return this;
    }

    @Override
    public RefreshLayout setDragRate(float rate) {
        mDragRate = rate;
        return this;
    }

    @Override
    public RefreshFooter getRefreshFooter() {
        ensureHeaderFooter();
        return mFooter;
    }

    @NonNull
    @Override
    public RefreshState getState() {
        return mState;
    }

    @NonNull
    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @NonNull
    @Override
    public RefreshLayout getRefreshLayout() {
        return this;
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
