/*
 * Lists music playlists from the playlists root through a MusicPlaylistAdapter that is created
 * lazily and reused. When an activity started with request code 8931 returns RESULT_OK, the first
 * page is reloaded.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.content.Intent;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.browser.Adapter.AbsListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.MusicPlaylistAdapter;

public class MusicPlaylistsFragment extends ListViewFragment {

    @Override
    protected AbsListViewAdapter getAbsListViewManager() {
        // Built once per fragment instance from the playlists root.
        if (null == mAbsListViewManager) {
            mAbsListViewManager = new MusicPlaylistAdapter(BrowserRootFolderFactory.getInstance().getMusicPlaylistsRoot(), this);
        }
        return mAbsListViewManager;
    }

    @Override
    protected String getActionBarTitle() {
        return getStringSafely(R.string.music);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code combined with RESULT_OK triggers a reload; any other result
        // leaves the list unchanged.
        if (8931 == requestCode
                && Activity.RESULT_OK == resultCode) {
            getBrowserManager().loadFirstPage();
        }
    }
}
