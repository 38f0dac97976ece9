/*
 * Binds a browser adapter to whatever list widget a subclass's layout supplies. The adapter
 * becomes the scroll, item-click and pull-to-refresh listener, and a footer view shows a loading
 * state or a file-count text. Subclasses supply the list, the refresh layout and the adapter.
 * getBrowserManager caches the adapter, so BrowserFragment.onCreate and onViewCreated here share
 * one instance. Load and refresh callbacks first run the base-class handling and then update the
 * footer or the refresh indicator.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.browser.Adapter.AbsListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.BrowserAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.GridViewAdapter;
import com.obtazo.android.biu.ui.browser.view.FooterView;
import com.obtazo.android.biu.ui.browser.view.FooterView.FooterViewStatus;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public abstract class AbsListViewFragment extends BrowserFragment {

    /**
     * Set in each onViewCreated; either field may be null when the layout has no matching widget.
     */
    protected AbsListView mContentList;
    protected PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Created once per fragment instance and kept across view recreation, so it must be detached
     * from any old list before reuse.
     */
    protected FooterView mFooterView;
    protected AbsListViewAdapter mAbsListViewManager;

    protected abstract AbsListView getContentList(View rootView);

    protected abstract PullToRefreshLayout getPullToRefreshLayout(View rootView);

    protected abstract AbsListViewAdapter getAbsListViewManager();

    /**
     * Final, so subclasses supply the adapter only through getAbsListViewManager. The first call
     * creates the adapter and later calls return the cached one. Because BrowserFragment.onCreate
     * calls this, mAbsListViewManager is already set when onViewCreated registers it below.
     */
    @Override
    protected final BrowserAdapter getBrowserManager() {
        if (mAbsListViewManager == null) {
            mAbsListViewManager = getAbsListViewManager();
        }
        return mAbsListViewManager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentList = getContentList(view);
        mPullToRefreshLayout = getPullToRefreshLayout(view);

        if (mContentList != null) {
            mContentList.setOnScrollListener(mAbsListViewManager);

            // The first view creates the footer; on a later view the existing footer is reused.
            if (mFooterView == null) {
                mFooterView = new FooterView(getActivity());
            } else if (mFooterView.getParent() instanceof ViewGroup) {
                // Detach the footer from the list of the previous view before it is added again.
                ((ViewGroup) mFooterView.getParent()).removeViewInLayout(mFooterView);
            }

            // ExpandableListView is a ListView too, so it also gets the footer, divider setting
            // and click listener here.
            if (mContentList instanceof ListView) {
                ((ListView) mContentList).addFooterView(mFooterView);
                ((ListView) mContentList).setFooterDividersEnabled(false);
                ((ListView) mContentList).setOnItemClickListener(mAbsListViewManager);
                // ExpandableListView rejects a plain ListAdapter through setAdapter, so its
                // adapter is attached by the subclass after this method returns.
                if (!(mContentList instanceof ExpandableListView)) {
                    ((ListView) mContentList).setAdapter(mAbsListViewManager);
                }
            } else if (mContentList instanceof GridView) {
                // Only a GridViewAdapter dictates the column count; otherwise the layout's value
                // stands. GridView gets no footer.
                if (mAbsListViewManager instanceof GridViewAdapter) {
                    ((GridView) mContentList).setNumColumns(((GridViewAdapter) mAbsListViewManager).getNumColumns());
                }
                ((GridView) mContentList).setAdapter(mAbsListViewManager);
                ((GridView) mContentList).setOnItemClickListener(mAbsListViewManager);
                ((GridView) mContentList).setOnItemLongClickListener(mAbsListViewManager);
            }
        }

        if (mPullToRefreshLayout != null) {
            // The adapter receives the refresh callbacks, which lead to onRefreshDirectoryStart
            // and onRefreshDirectoryEnd.
            ActionBarPullToRefresh.from(getActivity())
                    .theseChildrenArePullable(new View[]{mContentList})
                    .theseChildrenArePullable(new View[]{mContentList})
                    .listener(mAbsListViewManager)
                    .setup(mPullToRefreshLayout);
            // Relies on the library's header layout containing R.id.ptr_text.
            View headerTitle = mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_text);
            headerTitle.setBackgroundColor(getResources().getColor(R.color.green));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 界面暂停时取消缩略图加载
        mBrowserAdapter.cancelThumbnailLoading();

    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * Does nothing until onViewCreated has created the footer.
     */
    public void setFooterViewStatus(FooterViewStatus footerStatus, String fileSumActualText) {
        if (mFooterView != null) {
            mFooterView.setStatus(footerStatus, fileSumActualText);
        }
    }

    /**
     * Reports Hide while no footer exists.
     */
    public FooterViewStatus getFooterViewStatus() {
        if (mFooterView != null) {
            return mFooterView.getStatus();
        }
        return FooterViewStatus.Hide;
    }

    protected boolean isRefreshing() {
        if (mPullToRefreshLayout != null) {
            return mPullToRefreshLayout.isRefreshing();
        }
        return false;
    }

    protected void showRefreshing(boolean refreshing) {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * After the base class hides the progress bar and handles any error, a successful load shows
     * the file-count text; on error the footer is left as it was.
     */
    @Override
    public void onLoadFirstPageEnd(int errorCode, String fileSumActualText) {
        super.onLoadFirstPageEnd(errorCode, fileSumActualText);
        if (errorCode == 0) {
            setFooterViewStatus(FooterViewStatus.FileSum, fileSumActualText);
        }
    }

    @Override
    public void onLoadNextPageStart() {
        super.onLoadNextPageStart();
        setFooterViewStatus(FooterViewStatus.Loading, null);  // 显示loading
    }

    /**
     * A failed page hides the footer; the base class has already reported the error.
     */
    @Override
    public void onLoadNextPageEnd(int errorCode, String fileSumActualText) {
        super.onLoadNextPageEnd(errorCode, fileSumActualText);
        if (errorCode == 0) {
            setFooterViewStatus(FooterViewStatus.FileSum, fileSumActualText);
        } else {
            setFooterViewStatus(FooterViewStatus.Hide, null);
        }
    }

    public void onRefreshDirectoryStart() {
        showRefreshing(true);
    }

    /**
     * No base call here, so this method stops the indicator and reports errors itself.
     */
    public void onRefreshDirectoryEnd(int errorCode, String fileSumText) {
        showRefreshing(false);
        if (errorCode == 0) {
            setFooterViewStatus(FooterViewStatus.FileSum, fileSumText);
        } else {
            handleErrorCode(errorCode);
        }
    }
}
