/*
 * Shows one music album's songs in an expandable list under a header of thumbnail, album name and
 * song count. The album folder comes from the "Folder" argument, and if it is missing onAttach
 * finishes the host activity. MusicAlbumViewerAdapter is created lazily from that folder. The
 * count text is written when the view is created and again after a successful first-page load,
 * which also sets RESULT_OK on the activity. A delete that removes nothing finishes the activity
 * with 9001.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.Adapter.ExpandableListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.MusicAlbumViewerAdapter;

import java.util.List;

public class MusicAlbumViewerFragment extends ExpandableListViewFragment {

    /**
     * Header views, looked up in onViewCreated.
     */
    private ImageView mThumbnail;
    private TextView mAlbumName;
    private TextView mSongSum;

    public static MusicAlbumViewerFragment newInstance(BrowserFolder browserFolder) {
        MusicAlbumViewerFragment fragment = new MusicAlbumViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable("Folder", browserFolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle savedBuddle = getArguments();
        // Both the bundle and the stored folder must be present; if either is missing,
        // mBrowserFolder is not assigned here.
        if (null != savedBuddle && null != savedBuddle.getSerializable("Folder")) {
            mBrowserFolder = (BrowserFolder) getArguments().getSerializable("Folder");
        }else {
            activity.finish();
        }
    }

    @Override
    protected ExpandableListViewAdapter getExpandableListViewManager() {
        // Built once from mBrowserFolder and reused after that.
        if (mExpandableListViewManager == null) {
            mExpandableListViewManager = new MusicAlbumViewerAdapter(mBrowserFolder, this);
        }
        return mExpandableListViewManager;
    }

    @Override
    public void onLoadFirstPageEnd(int loadError, String message) {
        super.onLoadFirstPageEnd(loadError, message);
        // 0 means the load succeeded; on any other code the header and result are left as they
        // are.
        if (0 == loadError) {

            int childrenSum = mBrowserFolder.getChildCount();
            // The count is refreshed after loading: 5 gives "5 " plus the plural string, 1 gives
            // the singular, and 0 keeps the text set in onViewCreated.
            if (0 < childrenSum) {
                if (1 < childrenSum){
                    mSongSum.setText(childrenSum + " " + getStringSafely(R.string.foot_songs));
                } else {
                    mSongSum.setText(childrenSum + " " + getStringSafely(R.string.foot_song));
                }
            }

            // Marks the album screen's result as OK for the activity that started it.
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mThumbnail = (ImageView)view.findViewById(R.id.thumbnail);
        mAlbumName = (TextView)view.findViewById(R.id.album_name);
        mSongSum = (TextView)view.findViewById(R.id.song_sum);

        // Reads the field directly instead of calling getExpandableListViewManager, so the adapter
        // must already exist by this point.
        mExpandableListViewManager.loadThumbnail(mThumbnail, mBrowserFolder);

        mAlbumName.setText(mBrowserFolder.getFileName());

        int childrenSum = mBrowserFolder.getChildCount();
        // Unlike the refresh after loading, 0 is shown here, with the singular string because 1 <
        // 0 is false; a negative count clears the text.
        if (childrenSum >= 0) {
            if (1 < childrenSum){
                mSongSum.setText(childrenSum + " " + getStringSafely(R.string.foot_songs));
            } else {
                mSongSum.setText(childrenSum + " " + getStringSafely(R.string.foot_song));
            }
        }else {
            mSongSum.setText(null);
        }
    }

    @Override
    protected String getActionBarTitle() {
        return mBrowserFolder.getFileName();
    }

    @Override
    public void onDeleteEnd(int deleteErrorCode, int deletedItemCount, List<BrowserFile> failedFiles) {
        // With 0 deleted, the activity finishes with 9001 instead of the base handling.
        if (deletedItemCount > 0) {
            super.onDeleteEnd(deleteErrorCode, deletedItemCount, failedFiles);
        } else {
            getActivity().setResult(9001);
            getActivity().finish();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.music_album_viewer_main;
    }

}
