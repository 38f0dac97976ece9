/*
 * Shows a folder's files as a grid of thumbnails and handles opening them and acting on a
 * multi-selection. Opening an image starts the pager activity at the tapped position. Opening a
 * video hands it to an outside viewer, and any other type reports error code 601 to the fragment.
 * getItemView resets each cell's video badge and selection mark on every bind, using the media
 * type and mSelectedFiles. The action mode callbacks turn menu items into share, delete and
 * select-all actions on the selection.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.appcompat.view.ActionMode;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.ViewPagerActivity;
import com.obtazo.android.biu.ui.browser.fragment.MultiSelectionBrowserFragment;

public class FolderViewerAdapter extends MultiSelectionGridAdapter {
	public FolderViewerAdapter(final BrowserFolder currentBrowserFolder, final MultiSelectionBrowserFragment browserFragment) {
		super(currentBrowserFolder, browserFragment);

		// updateContent sorts the file list with this criterion before padding the grid.
		setSorCriteria(SortCriteria.DescendByOTime);
	}

	@Override
	protected void onFileItemClicked(final BrowserFile clickedFile, final int nFilePosition) {
		// If the file reports neither Video nor Image, the top-level MIME type decides instead.
		// "image/png" becomes Image and "video/mp4" becomes Video. "audio/mpeg", a null MIME type
		// or one without a slash leaves the type as it was, so it falls to the default branch.
		MediaType fileType = clickedFile.getFileMediaType();
		if ((MediaType.Video != fileType) && (MediaType.Image != fileType)) {
			String mimeType = clickedFile.getFileMimeType();
			String parentType = null;
			if (mimeType != null && mimeType.length() != 0 && -1 != mimeType.indexOf('/')) {
				parentType = mimeType.substring(0, mimeType.indexOf('/'));
			} 
			if ("image".equalsIgnoreCase(parentType)) {
				fileType = MediaType.Image;
			}
			else if ("video".equalsIgnoreCase(parentType)) {
				fileType = MediaType.Video;
			}			
		}
		
		switch (fileType) {
			case Image:
				// The pager gets the whole current folder plus the tapped position. It is started
				// from the parent fragment when one exists, so the result for request code 8931
				// goes to that fragment.
				final Intent it = new Intent(mBrowserFragment.getActivity(), ViewPagerActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putSerializable("FileOrFolder", mCurrentBrowserFolder);
				bundle.putInt("CurrentPosition", nFilePosition);
				it.putExtras(bundle);
				(mBrowserFragment.getParentFragment() == null? mBrowserFragment: mBrowserFragment.getParentFragment()).startActivityForResult(it, 8931);
				break;
			case Video:
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(clickedFile.getFileStreamUri()), "video/*");
				try {
					mBrowserFragment.getActivity().startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					mBrowserFragment.handleErrorCode(601);
				}
				break;
			default:
				mBrowserFragment.handleErrorCode(601);
		}
	}
	
	/**
	 * Chooses the phone or tablet integer resource. GridViewAdapter also uses this value to work
	 * out how many filler cells pad the last row.
	 */
	@Override
	public int getNumColumns() {
		if (!HardwareUtils.isTablet(BIUApplication.getInstance().getApplicationContext())) {
			return mBrowserFragment.getResources().getInteger(R.integer.folder_grid_columns);
		} else {
			return mBrowserFragment.getResources().getInteger(R.integer.folder_grid_columns_tablet);
		}
	}
	
	/**
	 * A recycled convertView already carries its holder as its tag, and a newly inflated view gets
	 * one. The method returns null for a null file, but GridViewAdapter sends null entries to
	 * filler views before they reach here.
	 */
	@Override
	protected View getItemView(final BrowserFile browserFile, final int nPosition, final View convertView, final ViewGroup parentView) {
		View targetView = null;
		FolderViewerItemViewHolder childHolder = null;
		
		if (browserFile != null) {
			if (convertView != null) {
				targetView = convertView;
				childHolder = (FolderViewerItemViewHolder) convertView.getTag();
			} else {
				childHolder = new FolderViewerItemViewHolder();
				targetView = mLayoutInflater.inflate(R.layout.folder_viewer_item, parentView, false);
				targetView.setTag(childHolder);
				childHolder.mThumbnail = (ImageView) targetView.findViewById(R.id.thumbnail);
			}
			loadThumbnail(childHolder.mThumbnail, browserFile);
			// Each holder inflates the badge stub only once. After that the stub is gone from the
			// layout, so later binds use mVideoIcon. Cells are recycled, so the badge must be
			// hidden on purpose when the file is not a video.
			if (MediaType.Video == browserFile.getFileMediaType()) {
				if (childHolder.mVideoIcon == null) {
					ViewStub videoIconStub = (ViewStub) targetView.findViewById(R.id.video_icon_stub);
					View videoIconView = videoIconStub.inflate();
					childHolder.mVideoIcon = (ImageView) videoIconView.findViewById(R.id.video_icon);
				}
				childHolder.mVideoIcon.setVisibility(View.VISIBLE);
			} else if (childHolder.mVideoIcon != null) {
				childHolder.mVideoIcon.setVisibility(View.GONE);
			}	
			// The selection mark is inflated the same lazy way. Its visibility is set on every
			// bind, so each notifyDataSetChanged after a selection change redraws the mark
			// correctly.
			if (mSelectedFiles.contains(browserFile)) {
				if (childHolder.mSelected == null) {
					ViewStub selectedStub = (ViewStub) targetView.findViewById(R.id.selected_stub);
					View selectedView = selectedStub.inflate();
					childHolder.mSelected = (ImageView) selectedView.findViewById(R.id.selected);
				}
				childHolder.mSelected.setVisibility(View.VISIBLE);
			} else if (childHolder.mSelected != null) {
				childHolder.mSelected.setVisibility(View.GONE);
			}
		}
		
		return targetView;
	}

	/**
	 * Picks placeholder drawables by media type, falling back to the MIME top-level type as in
	 * onFileItemClicked. Image, video and audio pass -1 as the error drawable. Anything else, such
	 * as "application/pdf", uses file_placeholder for both.
	 */
	@Override
	public void loadThumbnail(final ImageView view, final BrowserFile file) {
		int nDefaultThumbnail;
		int nErrorThumbnail;
		
		switch (file.getFileMediaType()) {
			case Image:
				nDefaultThumbnail = R.drawable.thumb_listphotos;
				nErrorThumbnail = -1;
				break;
			case Video:
				nDefaultThumbnail = R.drawable.thumb_listvideos;
				nErrorThumbnail = -1;
				break;
			case Audio:
				nDefaultThumbnail = R.drawable.thumb_listmusic;
				nErrorThumbnail = -1;
				break;
			default:
				String mimeType = file.getFileMimeType();
				String parentType = null;
				if (mimeType != null && mimeType.length() != 0 && -1 != mimeType.indexOf('/')) {
					parentType = mimeType.substring(0, mimeType.indexOf('/'));
				} 
				if ("image".equalsIgnoreCase(parentType)) {
					nDefaultThumbnail = R.drawable.thumb_listphotos;
					nErrorThumbnail = -1;
				} else if ("audio".equalsIgnoreCase(parentType)) {
					nDefaultThumbnail = R.drawable.thumb_listmusic;
					nErrorThumbnail = -1;
				} else if ("video".equalsIgnoreCase(parentType)) {
					nDefaultThumbnail = R.drawable.thumb_listvideos;
					nErrorThumbnail = -1;
				} else {
					nDefaultThumbnail = R.drawable.file_placeholder;
					nErrorThumbnail = R.drawable.file_placeholder;
				}
				break;
		}
		
		loadThumbnail(nDefaultThumbnail, nErrorThumbnail, view, file);
	}
	
	/**
	 * Returns null once the fragment is detached. Only counts above one use the plural string: 5
	 * gives "5 " plus foot_files, while 0 and 1 use foot_file.
	 */
	@Override
	protected String getFooterViewString() {
		if (mBrowserFragment.isDetached()) {
			return null;
		}
		
		final StringBuilder sb = new StringBuilder();
		if (mContentCount > 1) {
			sb.append(mContentCount).append(" ").append(mBrowserFragment.getStringSafely(R.string.foot_files));
		} else {
			sb.append(mContentCount).append(" ").append(mBrowserFragment.getStringSafely(R.string.foot_file));
		}
		
		return sb.toString();
	}
	
	/**
	 * Stored as the cell's tag. mVideoIcon and mSelected stay null until their stubs are first
	 * inflated.
	 */
	private class FolderViewerItemViewHolder {
		private ImageView mThumbnail;
		private ImageView mVideoIcon;
		private ImageView mSelected;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(mMultiSelectionBrowserFragment.getActionBarMenuResource(), menu);
        return true;
	}

	/**
	 * Returning false tells the framework the menu was not changed.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	/**
	 * Share acts on the first selected file only. Delete is ignored while the progress bar shows.
	 * Select-all looks at its checked state: if checked it clears the selection but keeps the mode
	 * open, otherwise it selects everything. Any other item ends the mode.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		final int nItemID = item.getItemId();
		switch(nItemID) {
			case R.id.share:
				shareFile(mSelectedFiles.get(0));
				break;
			case R.id.delete:
				if (!mBrowserFragment.isProgressBarShowing()) {
					showDeleteDialog(mSelectedFiles);
				}
				break;
			case R.id.action_select_all:
				if (item.isChecked()) {
					deselectAll(false);
				} else {
					selectAll();
				}
				break;
			default:
				mode.finish();
		}
		
		return false;
	}

	/**
	 * deselectAll(true) reports -1 to the fragment. This is skipped when nothing is selected.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (!mSelectedFiles.isEmpty()) {
			deselectAll(true);
		}
	}
}
