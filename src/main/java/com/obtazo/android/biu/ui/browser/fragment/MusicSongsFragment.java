/*
 * Lists songs in an expandable list backed by MusicSongAdapter, either for a folder passed as the
 * "Folder" argument or, when none is given, for the music-songs root. The title is the folder
 * name, except that "/" is replaced by the music string. A successful first-page load sets
 * RESULT_OK on the host activity. A delete that removes nothing sets 9001 and finishes the
 * activity.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.browser.Adapter.ExpandableListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.MusicSongAdapter;

import java.util.List;

public class MusicSongsFragment extends ExpandableListViewFragment {

    /**
     * Used to show a specific folder; the no-argument constructor instead leads to the songs root.
     */
    public static MusicSongsFragment newInstance(BrowserFolder browserFolder) {
        MusicSongsFragment fragment = new MusicSongsFragment();
        Bundle args = new Bundle();
        args.putSerializable("Folder", browserFolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle savedBundle = getArguments();
        if (null != savedBundle && null != savedBundle.getSerializable("Folder")) {
            mBrowserFolder = (BrowserFolder) getArguments().getSerializable("Folder");
        } else {
            // Reached when the fragment is built without arguments, as the music tab pager does.
            mBrowserFolder = BrowserRootFolderFactory.getInstance().getMusicSongsRoot();
        }
    }

    @Override
    protected ExpandableListViewAdapter getExpandableListViewManager() {
        // Created once from whichever folder onAttach chose.
        if (null == mExpandableListViewManager) {
            mExpandableListViewManager = new MusicSongAdapter(mBrowserFolder, this);
        }
        return mExpandableListViewManager;
    }

    @Override
    protected String getActionBarTitle() {
        String title = mBrowserFolder.getFileName();
        // A folder named "/" shows the R.string.music text, while a folder named "Rock" keeps its
        // own name.
        if (title.equals("/")) {
            title = getStringSafely(R.string.music);
        }
        return title;
    }

    @Override
    public void onDeleteEnd(int deleteErrorCode, int deletedItemCount, List<BrowserFile> failedFiles) {
        // With 0 deleted, the host activity finishes with 9001; this also applies when the
        // fragment sits in the tab pager.
        if (deletedItemCount > 0) {
            super.onDeleteEnd(deleteErrorCode, deletedItemCount, failedFiles);
        } else {
            getActivity().setResult(9001);
            getActivity().finish();
        }
    }

    @Override
    public void onLoadFirstPageEnd(int loadError, String message) {
        super.onLoadFirstPageEnd(loadError, message);
        // Only a zero load code marks the result OK.
        if (0 == loadError) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

}
