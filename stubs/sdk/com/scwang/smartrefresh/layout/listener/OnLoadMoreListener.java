/*
 * Stand-in for SmartRefreshLayout v1's OnLoadMoreListener: called on the main thread when a
 * load-more starts (pull-up released, or autoLoadMore()).
 */
package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(@NonNull RefreshLayout refreshLayout);
}
