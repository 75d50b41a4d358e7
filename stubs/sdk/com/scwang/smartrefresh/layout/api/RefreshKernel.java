/*
 * Stand-in for SmartRefreshLayout v1's RefreshKernel: the layout as handed to a header or footer
 * in onInitialized.
 */
package com.scwang.smartrefresh.layout.api;

import androidx.annotation.NonNull;

public interface RefreshKernel {
    @NonNull
    RefreshLayout getRefreshLayout();
}
