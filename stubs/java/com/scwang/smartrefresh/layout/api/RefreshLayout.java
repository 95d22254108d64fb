/*
 * Stand-in for SmartRefreshLayout's RefreshLayout interface (not served by any registry): the layout
 * a refresh listener is handed.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
