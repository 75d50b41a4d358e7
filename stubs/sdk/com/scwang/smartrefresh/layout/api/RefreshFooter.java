/*
 * Stand-in for SmartRefreshLayout v1's RefreshFooter: a footer for pull-up load-more.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {
}
