/*
 * Stand-in for SmartRefreshLayout v1's OnRefreshListener: called on the main thread when a
 * refresh starts (pull-down released, or autoRefresh()).
 */
package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(@NonNull RefreshLayout refreshLayout);
}
