/*
 * Stand-in for SmartRefreshLayout v1's RefreshHeader: a header for pull-down refresh.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}
