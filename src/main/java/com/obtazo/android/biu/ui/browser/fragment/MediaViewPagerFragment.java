/*
 * Shows photos and videos in a swipeable pager run by a PhotoVideoViewPagerAdapter, which
 * getBrowserManager builds on first call and then reuses. newInstance stores one of two argument
 * sets, a folder with a start position or a single file with its parent folder. onAttach reads
 * them back, and whether mFile is a BrowserFolder decides which adapter constructor is used.
 * onViewCreated hands the layout's pager to the adapter, and menu selections and the action-bar
 * title are delegated to it. After a delete, the base class takes over, or the host activity gets
 * a result code and is finished.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;
import com.obtazo.android.biu.ui.browser.Adapter.PhotoVideoViewPagerAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.ViewPagerAdapter;

import java.util.List;

public class MediaViewPagerFragment extends BrowserFragment {

    /**
     * Pager from the layout; it is also registered with the adapter so the adapter can drive it.
     */
    protected ViewPager mViewPager;

    /**
     * Start page index; it is read from the arguments only in folder mode and otherwise stays 0.
     */
    protected int mCurrentPosition;
    /**
     * Either the folder being paged through or a single item; its runtime type selects the adapter
     * constructor and the delete outcome.
     */
    protected BrowserFile mFile;
    /**
     * Set only in single-item mode.
     */
    protected BrowserFolder mParentBrowserFolder;
    private static final String KEY_FILE = "File";
    private static final String KEY_PARENT_FOLDER = "ParentFolder";
    private static final String KEY_CURRENT_POSITION = "CurrentPosition";

    private boolean mIsAnyItemDeleted;

    /**
     * Folder mode: the folder goes under KEY_FILE, so onAttach's instanceof test takes the folder
     * branch and reads the position.
     */
    public static MediaViewPagerFragment newInstance(BrowserFolder folder, int currentPosition) {
        MediaViewPagerFragment fragment = new MediaViewPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FILE, folder);
        args.putInt(KEY_CURRENT_POSITION, currentPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Single-item mode stores no position; if item is itself a BrowserFolder, onAttach still takes
     * the folder branch, and getInt returns 0 for the missing key.
     */
    public static MediaViewPagerFragment newInstance(BrowserFile item, BrowserFolder parentFolder) {
        MediaViewPagerFragment fragment = new MediaViewPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FILE, item);
        args.putSerializable(KEY_PARENT_FOLDER, parentFolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mIsAnyItemDeleted = false;

        // Arguments must have been set through one of the newInstance methods; getArguments is
        // null otherwise.
        mFile = (BrowserFile) getArguments().getSerializable(KEY_FILE);

        if (mFile instanceof BrowserFolder) {
            mCurrentPosition = getArguments().getInt(KEY_CURRENT_POSITION);
        } else {
            mParentBrowserFolder = (BrowserFolder) getArguments().getSerializable(KEY_PARENT_FOLDER);
        }

        // Turns off the drawer indicator only when the host is MainActivityWithoutSlide.
        if (activity instanceof MainActivityWithoutSlide) {
            ((MainActivityWithoutSlide) activity).setDrawerIndicatorEnabled(false);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // This first call creates the adapter, which depends on mFile having been read in
        // onAttach, which runs earlier.
        getBrowserManager().setViewPager(mViewPager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_share_action_provider, menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops pending preview loads once the fragment is no longer visible.
        mBrowserAdapter.cancelPreviewLoading();
    }

    @Override
    protected String getActionBarTitle() {
        return getBrowserManager().getActionBarTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The adapter gets the first chance to handle the item; only unhandled items reach the
        // superclass.
        if (getBrowserManager().onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected ProgressBar getProgressBar(View view) {
        // A null view gives a null progress bar.
        if (view != null) {
            return (ProgressBar) view.findViewById(R.id.progressBar);
        }
        return null;
    }

    @Override
    protected ViewPagerAdapter getBrowserManager() {
        // Created once per fragment; later calls return the same adapter, so mFile changes after
        // this point have no effect.
        if (mBrowserAdapter == null) {
            if (mFile instanceof BrowserFolder) {
                mBrowserAdapter = new PhotoVideoViewPagerAdapter((BrowserFolder) mFile, mCurrentPosition, this);
            } else {
                mBrowserAdapter = new PhotoVideoViewPagerAdapter(mFile, mParentBrowserFolder, this);
            }
        }
        return (ViewPagerAdapter) mBrowserAdapter;
    }

    @Override
    public void onDeleteEnd(int deleteErrorCode, int deletedItemCount, List<BrowserFile> failedFiles) {
        // Any failure sets 9002 first; the else branch below may overwrite it with 9001.
        if (!failedFiles.isEmpty()) {
            getActivity().setResult(9002);
        }

        // Folder mode with 3 deleted and 1 failed: 9002 is set, then the base class handles the
        // rest. Single-item mode with 1 failure: 9002 is set, then replaced by 9001 and the
        // activity finishes. Folder mode with 0 deleted also finishes with 9001.
        if ((mFile instanceof BrowserFolder && deletedItemCount > 0) || (!(mFile instanceof BrowserFolder) && failedFiles.isEmpty())) {
            super.onDeleteEnd(deleteErrorCode, deletedItemCount, failedFiles);
        } else {
            getActivity().setResult(9001);
            getActivity().finish();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.media_viewpager;
    }

}
