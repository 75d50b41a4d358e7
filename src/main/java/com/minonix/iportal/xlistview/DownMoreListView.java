/*
 * Reveals a header above the first row as the user drags down at the top of the list. On release
 * it either opens the header into a loading state and calls the listener, or closes it again.
 * onTouchEvent tracks the finger with lastY and grows headerBox through setHeaderVisible, and
 * setHeaderState then picks the hint from headerVisible and loading. While loading, drags are
 * ignored and the header stays open until stopLoadMore. Every touch is still passed to ListView,
 * so normal scrolling keeps working.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * A chat list that loads older rows at its top. Its first row (position 0) is the header, so
 * adapter item i is list position i + 1. Pulling the list down at its top past the header's
 * height and letting go calls {@link IDListViewListener#onLoadMore()}; the header shows
 * "loading" until {@link #stopLoadMore()}. Off until setPullLoadMoreEnable(true).
 */
public class DownMoreListView extends ListView {

    public interface IDListViewListener {
        void onLoadMore();
    }

    /**
     * This is finger travel per pixel of header: a 90 px drag opens the header by 50 px.
     */
    private static final float PULL_RATIO = 1.8f;

    private IDListViewListener listener;
    /**
     * -1 means no position is known yet, as after a release; the next event then starts from its
     * own Y.
     */
    private float lastY = -1;
    private final LinearLayout headerBox;
    private final View headerContent;
    private final TextView headerHint;
    private final ProgressBar headerProgress;
    /**
     * 50dp in pixels: both the content's fixed height and the opening needed to load. At density 2
     * that is 100 px, reached after 180 px of drag.
     */
    private final int headerHeight;
    /**
     * The current height of headerBox in pixels, kept in step with its layout params by
     * setHeaderVisible.
     */
    private int headerVisible;
    private boolean enable;
    private boolean loading;

    public DownMoreListView(Context context) {
        this(context, null);
    }

    public DownMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DownMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerHeight = Math.round(50 * getResources().getDisplayMetrics().density);
        LinearLayout headerView = new LinearLayout(context);
        headerBox = new LinearLayout(context);
        // The content keeps its full height and sits at the bottom of the box, so as the box grows
        // from 0 the lower part of the header shows first.
        headerBox.setGravity(Gravity.BOTTOM);
        headerContent = LayoutInflater.from(context).inflate(R.layout.downmore_header, headerBox, false);
        headerBox.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        headerView.addView(headerBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        headerHint = headerContent.findViewById(R.id.downmore_header_hint);
        headerProgress = headerContent.findViewById(R.id.downmore_header_progress);
        // Passing false makes the header row unselectable, so it is never handled as an item.
        addHeaderView(headerView, null, false);
        setHeaderState();
    }

    public void setDListViewListener(IDListViewListener listener) {
        this.listener = listener;
    }

    /** Whether pulling down at the top loads older rows (off when there are none). */
    public void setPullLoadMoreEnable(boolean enable) {
        this.enable = enable;
        // INVISIBLE rather than GONE keeps the content's size, so the box height still controls
        // how much of the header shows.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        // While a load is running the header stays open; stopLoadMore closes it.
        if (!enable && !loading) {
            setHeaderVisible(0);
        }
    }

    /** Ends a load: the header closes. */
    public void stopLoadMore() {
        loading = false;
        setHeaderVisible(0);
        setHeaderState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This covers gestures whose down event went elsewhere, so the first move does not jump
        // from a stale Y.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The pull applies only at the top, and only once the header is open or the finger
                // moves down. An upward drag with the header closed scrolls the list as usual.
                if (enable && !loading && getFirstVisiblePosition() == 0 && (headerVisible > 0 || delta > 0)) {
                    // The height changes by the drag divided by PULL_RATIO and never drops below
                    // 0, so an upward drag shrinks an open header.
                    setHeaderVisible(Math.max(0, headerVisible + Math.round(delta / PULL_RATIO)));
                    setHeaderState();
                    // Keeps the header row first on screen while it grows.
                    setSelection(0);
                }
                break;
            // Every action other than down and move, including up and cancel, ends the pull. A
            // pull that reached the full height starts a load; anything shorter snaps shut.
            default:
                lastY = -1;
                if (headerVisible > 0 && !loading) {
                    if (enable && headerVisible >= headerHeight) {
                        // startLoadMore sets the height to exactly headerHeight, so an over-pulled
                        // header settles back to its full size.
                        startLoadMore();
                    } else {
                        setHeaderVisible(0);
                    }
                }
                break;
        }
        // The event still goes to ListView, which handles scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        loading = true;
        setHeaderVisible(headerHeight);
        setHeaderState();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderVisible(int height) {
        headerVisible = height;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerBox.getLayoutParams();
        lp.height = height;
        headerBox.setLayoutParams(lp);
    }

    private void setHeaderState() {
        if (loading) {
            headerHint.setText(R.string.downmore_hint_loading);
            headerProgress.setVisibility(View.VISIBLE);
        } else {
            headerHint.setText(headerVisible >= headerHeight ? R.string.downmore_hint_ready : R.string.downmore_hint_normal);
            headerProgress.setVisibility(View.GONE);
        }
    }
}
