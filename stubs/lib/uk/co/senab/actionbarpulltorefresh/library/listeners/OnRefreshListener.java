package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for the ActionBar-PullToRefresh library's OnRefreshListener: told when the user's pull
 * starts a refresh.
 */
public interface OnRefreshListener {

    /**
     * @param view the pullable view that was pulled
     */
    void onRefreshStarted(View view);
}
