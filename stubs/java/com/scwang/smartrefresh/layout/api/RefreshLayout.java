/*
 * Stand-in for SmartRefreshLayout's RefreshLayout interface (not served by any registry): what a
 * pull-to-refresh layout offers its screen, and what its listener is handed.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

public interface RefreshLayout {

    void setEnableRefresh(boolean enable);

    void setEnableLoadmore(boolean enable);

    void setOnRefreshLoadmoreListener(OnRefreshLoadmoreListener listener);

    /** Ends a refresh the listener was asked for; the content slides back. */
    void finishRefresh();

    /** Ends a load-more the listener was asked for; the content slides back. */
    void finishLoadmore();
}
