/*
 * Adds two pull gestures to a ListView. Dragging down at the top opens a header that starts a
 * refresh; dragging up at the bottom, or tapping the footer, starts a load of more rows.
 * onTouchEvent measures each drag with lastY: a downward pull resizes headerBox through
 * setHeaderVisible, while an upward pull only grows the pullUp counter, and on release each is
 * compared with its threshold. Separate refreshing and loading flags let both run at once, and
 * each stays busy until the caller ends it with stopRefresh or stopLoadMore. setHeaderState and
 * showFooter redraw the hints from those fields.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with pull-to-refresh and load-more. Its first row (position 0) is always the
 * refresh header, so adapter item i is list position i + 1; the load-more footer is the last
 * row. Neither row is clickable as an item.
 * Pulling the list down past the header's height and letting go calls
 * {@link IXListViewListener#onRefresh()} until {@link #stopRefresh()}; tapping the footer, or
 * pulling up at the end of the list, calls {@link IXListViewListener#onLoadMore()} until
 * {@link #stopLoadMore()}. Both are off until enabled (setPullRefreshEnable is on by default,
 * setPullLoadEnable off).
 */
public class XListView extends ListView {

    /** Callbacks for the pull gestures. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * This is finger travel per unit of pull for both gestures: a 90 px drag counts as 50.
     */
    private static final float PULL_RATIO = 1.8f;

    private IXListViewListener listener;
    private float lastY = -1;

    // header
    private final LinearLayout headerView;
    private final LinearLayout headerBox;
    private final View headerContent;
    private final TextView headerHint;
    private final TextView headerTime;
    private final ProgressBar headerProgress;
    /**
     * 60dp in pixels: the header content's height and the opening needed to refresh. At density 3
     * that is 180 px, reached after 324 px of drag.
     */
    private final int headerHeight;
    private int headerVisible;
    private boolean pullRefreshEnable = true;
    private boolean refreshing;

    // footer
    private final View footerView;
    private final View footerContent;
    private final TextView footerHint;
    private final ProgressBar footerProgress;
    /**
     * 50dp in pixels: the upward pull, after dividing by PULL_RATIO, needed to start a load on
     * release.
     */
    private final int loadMorePull;
    /**
     * How far the user has pulled up at the last row, after dividing by PULL_RATIO. It moves no
     * view and only picks the footer's hint; it is reset on down and on release.
     */
    private float pullUp;
    private boolean pullLoadEnable;
    private boolean loading;
    private boolean footerAdded;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        headerHeight = Math.round(60 * density);
        loadMorePull = Math.round(50 * density);
        LayoutInflater inflater = LayoutInflater.from(context);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerBox = new LinearLayout(context);
        // The content sits at the bottom of a box that starts 0 tall, so growing the box reveals
        // the header from its lower edge.
        headerBox.setGravity(Gravity.BOTTOM);
        headerContent = inflater.inflate(R.layout.xlistview_header, headerBox, false);
        headerBox.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        headerView.addView(headerBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        headerHint = headerContent.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = headerContent.findViewById(R.id.xlistview_header_time);
        headerProgress = headerContent.findViewById(R.id.xlistview_header_progressbar);
        addHeaderView(headerView, null, false);

        // Inflated against the list to get layout params but not attached here; setAdapter adds
        // it.
        footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerHint = footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
        // A tap starts a load only when load-more is on and no load is running, which
        // startLoadMore checks.
        footerContent.setOnClickListener(v -> startLoadMore());
        // The footer content starts GONE here because pullLoadEnable is still false.
        showFooter();
        setHeaderState();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the footer goes in once, before the adapter, so it stays the last row
        if (!footerAdded) {
            // The flag makes later setAdapter calls reuse the footer already in place.
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /** Whether pulling the list down refreshes it (the header row stays either way). */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // INVISIBLE keeps the content's height; with the box at 0 nothing of the header shows.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (!enable) {
            setHeaderVisible(0);
        }
    }

    /** Whether the footer offers to load more. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            // Clearing loading means a later enable shows the normal hint rather than the loading
            // one.
            loading = false;
        }
        showFooter();
    }

    /** Ends a refresh: the header closes and shows the time of this refresh. */
    public void stopRefresh() {
        // The time is written only when a refresh was running; otherwise the call just closes the
        // header.
        if (refreshing) {
            refreshing = false;
            // The time shown is month-day hour:minute of the current moment, in the device's
            // locale.
            headerTime.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        }
        setHeaderVisible(0);
        setHeaderState();
    }

    /** Ends a load-more: the footer offers to load more again. */
    public void stopLoadMore() {
        loading = false;
        showFooter();
    }

    // ---- gestures

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            // This covers gestures whose down event went elsewhere, so the first move does not
            // jump from a stale Y.
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                // Each gesture starts its upward pull from 0.
                pullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header pull takes priority: at the top, with refresh on and idle, an open
                // header or a downward move counts as a refresh pull.
                if (getFirstVisiblePosition() == 0 && pullRefreshEnable && !refreshing
                        && (headerVisible > 0 || delta > 0)) {
                    setHeaderVisible(Math.max(0, headerVisible + Math.round(delta / PULL_RATIO)));
                    setHeaderState();
                    setSelection(0);
                } else if (getLastVisiblePosition() == getCount() - 1 && pullLoadEnable && !loading
                        && (pullUp > 0 || delta < 0)) {
                    // delta is negative when the finger moves up, so subtracting it grows pullUp;
                    // a downward move shrinks it toward 0.
                    pullUp = Math.max(0, pullUp - delta / PULL_RATIO);
                    showFooter();
                }
                break;
            default:
                lastY = -1;
                // While refreshing, the header stays at full height; when idle, a pull short of
                // the threshold closes it.
                if (headerVisible > 0) {
                    if (pullRefreshEnable && !refreshing && headerVisible >= headerHeight) {
                        startRefresh();
                    } else if (!refreshing) {
                        setHeaderVisible(0);
                    }
                }
                // pullUp is reset before startLoadMore so the footer and the next gesture start
                // from 0. A pull that was too short just restores the normal hint.
                if (pullUp >= loadMorePull) {
                    pullUp = 0;
                    startLoadMore();
                } else {
                    pullUp = 0;
                    showFooter();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        refreshing = true;
        setHeaderVisible(headerHeight);
        setHeaderState();
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // This guards both the footer tap and the release path against a second concurrent load,
        // or a load while load-more is off.
        if (!pullLoadEnable || loading) {
            return;
        }
        loading = true;
        showFooter();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    // ---- header and footer looks

    private void setHeaderVisible(int height) {
        headerVisible = height;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerBox.getLayoutParams();
        lp.height = height;
        headerBox.setLayoutParams(lp);
    }

    private void setHeaderState() {
        if (refreshing) {
            headerHint.setText(R.string.xlistview_header_hint_loading);
            headerProgress.setVisibility(View.VISIBLE);
        } else {
            // The ready hint shows once the pull reaches full height; before that the normal hint
            // shows.
            headerHint.setText(headerVisible >= headerHeight
                    ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
            headerProgress.setVisibility(View.GONE);
        }
    }

    private void showFooter() {
        // GONE hides only the footer's content; the footer row itself stays last in the list.
        if (!pullLoadEnable) {
            footerContent.setVisibility(View.GONE);
            return;
        }
        footerContent.setVisibility(View.VISIBLE);
        if (loading) {
            footerHint.setText(R.string.xlistview_footer_hint_loading);
            footerProgress.setVisibility(View.VISIBLE);
        } else {
            // The hint mirrors the release rule: ready once pullUp reaches loadMorePull.
            footerHint.setText(pullUp >= loadMorePull
                    ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
            footerProgress.setVisibility(View.GONE);
        }
    }
}
