/*
 * Shows the contents of one folder with multi-selection, driving a support action mode whose
 * custom view holds a drop-down selection menu. The folder must be passed through the newInstance
 * arguments. The lazily built FolderViewerAdapter also serves as the ActionMode.Callback, so
 * drop-down clicks reach its onActionItemClicked. onMultiSelectionSumChanged starts the mode on
 * the first change, updates the title, share item and select-all toggle on later changes, and ends
 * it at zero. A deletion with a zero count closes the activity with
 * RESULT_CODE_FINISHED_BY_DELETION.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.Adapter.FolderViewerAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.MultiSelectionGridAdapter;
import com.obtazo.android.biu.ui.browser.view.CustomMenu;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class FolderViewerFragment extends MultiSelectionBrowserFragment {
    public static final String KEY_FOLDER = "Folder";
    /**
     * Non-null only while a selection action mode is active; cleared when the selection drops to
     * zero or below or a share succeeds.
     */
    private ActionMode mActionMode;
    private BrowserFolder mBrowserFolder;
    private MultiSelectionGridAdapter mMultiSelectionGridManager;
    /**
     * Built each time a new action mode starts; updated only while mActionMode is set.
     */
    private CustomMenu.DropDownMenu mSelectionMenu;

    public static FolderViewerFragment newInstance(BrowserFolder folder) {
        FolderViewerFragment f = new FolderViewerFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_FOLDER, folder);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike FilesFragment there is no default folder, so arguments holding a folder are
        // required.
        mBrowserFolder = (BrowserFolder) getArguments().getSerializable(KEY_FOLDER);
    }

    @Override
    public void onResume() {
        // Shows the action bar on every resume, after the base class has set its title.
        super.onResume();
        if (mActionBarActivity != null) {
            ActionBar actionbar = mActionBarActivity.getSupportActionBar();
            actionbar.show();
        }
    }

    @Override
    protected String getActionBarTitle() {
        String actionBarTitle = mBrowserFolder.getFileName();
        FileType dataType = mBrowserFolder.getFileType();
        // Timeline folders are named in year-month form and turned into the full month name and
        // year in the default locale. A name that does not parse is shown unchanged.
        if (FileType.PhotoTimeline == dataType
                || FileType.VideoTimeline == dataType) {
            String pattern = "yyyy-MM";
            DateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
            Date date;
            try {
                date = df.parse(actionBarTitle);
            } catch (ParseException e) {
                return actionBarTitle;
            }

            DateFormat df2 = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            String actualDate = df2.format(date);

            return actualDate;
        }

        return actionBarTitle;
    }

    @Override
    protected AbsListView getContentList(View rootView) {
        if (rootView != null) {
            return (AbsListView) rootView.findViewById(R.id.content_list);
        }
        return null;
    }

    @Override
    protected ProgressBar getProgressBar(View rootView) {
        if (rootView != null) {
            return (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return null;
    }

    @Override
    protected PullToRefreshLayout getPullToRefreshLayout(View rootView) {
        if (rootView != null) {
            return (PullToRefreshLayout) rootView
                    .findViewById(R.id.ptr_layout);
        }
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.folder_viewer;
    }

    /**
     * Narrows the return type so callers get the multi-selection adapter; built once over the
     * folder.
     */
    @Override
    protected MultiSelectionGridAdapter getAbsListViewManager() {
        if (mMultiSelectionGridManager == null) {
            mMultiSelectionGridManager = new FolderViewerAdapter(mBrowserFolder, this);
        }
        return mMultiSelectionGridManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_VIEW_FOLDER != requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (RESULT_CODE_FINISHED_BY_DELETION == resultCode) {
            getActivity().setResult(RESULT_CODE_FINISHED_BY_DELETION);
            getActivity().finish();
        } else if (RESULT_CODE_HAS_ANY_ITEM_DELETED == resultCode) {
            getBrowserManager().loadFirstPage();
        }
    }

    @Override
    public void onDeleteEnd(int errorCode, int count,
                            List<BrowserFile> deletedFiles) {
        // Deleted files are dropped from the selection only while a selection mode is active.
        if (this.mActionMode != null) {
            getAbsListViewManager().removeSelectedFiles(deletedFiles);
        }

        // A positive count takes the base path: hide the progress bar, report errors and reload. A
        // zero count closes the screen instead, and the parent's onActivityResult then finishes or
        // reloads.
        if (count > 0) {
            super.onDeleteEnd(errorCode, count, deletedFiles);
        } else {
            getActivity().setResult(RESULT_CODE_FINISHED_BY_DELETION);
            getActivity().finish();
        }
    }

    @Override
    public void onShareEnd(int errorCode) {
        super.onShareEnd(errorCode);
        // Only a successful share ends the selection mode; after a failure the selection stays for
        // another try.
        if (errorCode == 0 && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onMultiSelectionSumChanged(int selectedSum) {

        if (this.mActionBarActivity != null) {

            if (mActionMode != null) {
                // Zero ends the mode. A negative sum only drops the reference. In both cases the
                // method returns before any menu update.
                if (selectedSum <= 0) {
                    if (selectedSum == 0) {
                        mActionMode.finish();
                    }
                    mActionMode = null;
                    return;
                }

                MenuItem shareItem = mActionMode.getMenu().findItem(
                        R.id.share);
                if (shareItem != null) {
                    // Sharing is offered only for a single selected item.
                    if (selectedSum > 1) {
                        shareItem.setVisible(false);
                    } else {
                        shareItem.setVisible(true);
                    }
                }

                String selectedItems;
                // Picks the plural label when more than one item is selected, otherwise the
                // singular one.
                if (selectedSum > 1) {
                    selectedItems = String.valueOf(selectedSum)
                            + " "
                            + getStringSafely(R.string.items_selected);
                } else {
                    selectedItems = String.valueOf(selectedSum)
                            + " "
                            + getStringSafely(R.string.item_selected);
                }

                mSelectionMenu.setTitle(selectedItems);

                // set select all checkbox state
                MenuItem item = (MenuItem) mSelectionMenu
                        .findItem(R.id.action_select_all);
                // When every item is selected, the toggle is checked and relabelled to deselect
                // all; otherwise it offers select all.
                if (selectedSum == mMultiSelectionGridManager
                        .getContentCount()) {
                    item.setChecked(true);
                    item.setTitle(R.string.deselect_all);
                } else {
                    item.setChecked(false);
                    item.setTitle(R.string.select_all);
                }

            } else {
                // The first change starts the mode, with the adapter as its callback, so the
                // adapter creates and handles the mode's menu.
                mActionMode = mActionBarActivity
                        .startSupportActionMode((ActionMode.Callback) getBrowserManager());
                CustomMenu customMenu = new CustomMenu(mActionBarActivity);

                // Inflated with no parent because the action mode takes the view through
                // setCustomView.
                View v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.action_mode, null);
                mActionMode.setCustomView(v);
                Button menuBtn = (Button) v.findViewById(R.id.selection_menu);
                mSelectionMenu = customMenu.addDropDownMenu(menuBtn, R.menu.selection);
                // Drop-down items are routed to the same callback as the action mode's own items,
                // passing the current mode.
                customMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return ((ActionMode.Callback) getBrowserManager()).onActionItemClicked(mActionMode, item);
                    }
                });

                // A new mode always uses the singular label and an unchecked select-all toggle,
                // whatever selectedSum is.
                String selectedItems = String.valueOf(selectedSum)
                        + " " + getStringSafely(R.string.item_selected);
                mSelectionMenu.setTitle(selectedItems);

                // set select all checkbox state
                MenuItem item = (MenuItem) mSelectionMenu
                        .findItem(R.id.action_select_all);
                item.setChecked(false);
                item.setTitle(R.string.select_all);
            }
        }

    }

    @Override
    public int getActionBarMenuResource() {
        return R.menu.contextual_list_view;
    }
}
