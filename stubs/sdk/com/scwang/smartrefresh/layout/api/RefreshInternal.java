/*
 * Stand-in for SmartRefreshLayout v1's RefreshInternal: what a header or footer does for the
 * layout. getView() is the view the layout adds; the layout calls the rest as the pull moves.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnStateChangedListener;

public interface RefreshInternal extends OnStateChangedListener {

    @NonNull
    View getView();

    /** Only Translate is done here: the header or footer moves with the content. */
    @NonNull
    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    /** Called once the layout knows the view's height. */
    void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight);

    /** The pull moved: percent is offset / height (1 = far enough to release). */
    void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    /** Refreshing or loading has started. */
    void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight);

    /** Refreshing or loading has finished; returns how many ms more to stay before moving back. */
    int onFinish(@NonNull RefreshLayout refreshLayout, boolean success);
}
