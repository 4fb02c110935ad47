package com.talvovio.tmk.libs;

/**
 * Callbacks of PullRefreshLayout: a pull down asks for a refresh, a pull up at the end of the
 * list for the next page.
 */
public interface RefreshListener {

    void onRefresh();

    void onLoadMore();
}
