/*
 * Browses one folder of the files tree. The folder comes from the arguments set by newInstance, or
 * is the files root when none was given. It is resolved in onAttach, so it exists before
 * BrowserFragment.onCreate builds the FileAdapter over it. The folder named "/" shows the drawer
 * indicator and the files title, while deeper folders hide the indicator and show their own name.
 * A child folder screen that returns a deletion result triggers a reload of the first page.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;
import com.obtazo.android.biu.ui.browser.Adapter.ExpandableListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.FileAdapter;

public class FilesFragment extends ExpandableListViewFragment {

    public static FilesFragment newInstance(BrowserFolder folder) {
        FilesFragment f = new FilesFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_FOLDER, folder);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        // A fragment created without newInstance, or with a null folder, falls back to the files
        // root.
        if (args == null || args.getSerializable(KEY_FOLDER) == null) {
            mBrowserFolder = BrowserRootFolderFactory.getInstance().getFilesRoot();
        } else {
            mBrowserFolder = (BrowserFolder) getArguments().getSerializable(KEY_FOLDER);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the hosting activity to be a MainActivityWithoutSlide, since the cast fails for
        // any other host.
        if (mBrowserFolder.getFileName().equals("/")) {
            ((MainActivityWithoutSlide) mActionBarActivity).setDrawerIndicatorEnabled(true);
        } else {
            ((MainActivityWithoutSlide) mActionBarActivity).setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    protected ExpandableListViewAdapter getExpandableListViewManager() {
        if (mExpandableListViewManager == null) {
            mExpandableListViewManager = new FileAdapter(mBrowserFolder, this);
        }
        return mExpandableListViewManager;
    }

    @Override
    protected String getActionBarTitle() {
        String folderName = null;
        folderName = mBrowserFolder.getFileName();
        if (folderName.equals("/")) {
            folderName = getStringSafely(R.string.files);
        }

        return folderName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the base class for sign-in handling; a folder result with any
        // other result code is ignored.
        if (REQUEST_CODE_VIEW_FOLDER != requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (RESULT_CODE_HAS_ANY_ITEM_DELETED == resultCode || RESULT_CODE_FINISHED_BY_DELETION == resultCode) {
            getBrowserManager().loadFirstPage();
        }
    }

}
