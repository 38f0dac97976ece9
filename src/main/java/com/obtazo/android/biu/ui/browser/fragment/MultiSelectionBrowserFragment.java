/*
 * Abstract list fragment whose subclasses supply an action-bar menu and react to selection-count
 * changes.
 */
package com.obtazo.android.biu.ui.browser.fragment;

public abstract class MultiSelectionBrowserFragment extends AbsListViewFragment {

    public abstract int getActionBarMenuResource();

    public abstract void onMultiSelectionSumChanged(int sum);

}
