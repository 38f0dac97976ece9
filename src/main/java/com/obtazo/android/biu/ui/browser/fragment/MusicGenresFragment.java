/*
 * Lists music genres from the music-genres root through a lazily created MusicGenreAdapter, with
 * the music string as its title.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.browser.Adapter.AbsListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.MusicGenreAdapter;

public class MusicGenresFragment extends ListViewFragment {

    @Override
    protected AbsListViewAdapter getAbsListViewManager() {
        // Built on first call and reused after that.
        if (null == mAbsListViewManager) {
            mAbsListViewManager = new MusicGenreAdapter(BrowserRootFolderFactory.getInstance().getMusicGenresRoot(), this);
        }
        return mAbsListViewManager;
    }

    @Override
    protected String getActionBarTitle() {
        return getStringSafely(R.string.music);
    }

}
