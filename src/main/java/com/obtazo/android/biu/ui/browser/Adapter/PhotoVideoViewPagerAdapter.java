/*
 * Builds full-screen pages for swiping through photos and videos. Each page inflates a preview
 * layout and starts the inherited preview load; video pages also get a play icon and a tap that
 * opens the stream in an external player. Tearing a page down releases any zoom attacher, cancels
 * the file's pending preview task and clears the bitmap. The action bar's share and delete items
 * act on the file at mCurrentPosition.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.MediaViewPagerFragment;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoVideoViewPagerAdapter extends ViewPagerAdapter {

    public PhotoVideoViewPagerAdapter(BrowserFile file, BrowserFolder browserFolder, MediaViewPagerFragment browserFragment) {
        super(file, browserFolder, browserFragment);
    }

    public PhotoVideoViewPagerAdapter(BrowserFolder browserFolder, int currentPosition, MediaViewPagerFragment browserFragment) {
        super(browserFolder, currentPosition, browserFragment);
        // Only the folder constructor sets descending OTime order; the single-file constructor
        // keeps whatever sort criteria the base sets.
        setSorCriteria(SortCriteria.DescendByOTime);
    }

    @Override
    protected View getItemView(final BrowserFile itemData, int position, View convertView, ViewGroup parent) {
        // Every page is inflated fresh and added to the container here, as PagerAdapter's
        // instantiateItem contract requires. convertView is ignored, and MyViewPagerAdapter always
        // passes null.
        View root = mLayoutInflater.inflate(R.layout.media_viewpager_item, parent, false);
        parent.addView(root);
        final ImageView preview = (ImageView) root.findViewById(R.id.preview);
        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // The holder keeps the preview so that onDestroyItem can reach it later through the root's
        // tag.
        ItemViewHolder holder = new ItemViewHolder();
        root.setTag(holder);
        holder.mPreview = preview;

        if (MediaType.Video == itemData.getFileMediaType()) {
            ViewStub stub = (ViewStub) root.findViewById(R.id.video_icon_stub);
            View inflated = stub.inflate();
            ImageView playButton = (ImageView) inflated.findViewById(R.id.video_icon);
            playButton.setVisibility(View.VISIBLE);

            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(itemData.getFileStreamUri()), "video/*");
                    try {
                        mBrowserFragment.getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no installed app can handle the intent, the fragment handles error
                        // code 601 instead of the exception escaping the click.
                        mBrowserFragment.handleErrorCode(601);
                    }
                }
            });
        }

        // Both media types load their preview the same way; zooming is attached in loadPreview's
        // completion callback, and only for images.
        loadPreview(itemData, position, preview, progressBar);
        return root;
    }

    @Override
    protected void onDestroyItem(ViewGroup container, int position, Object object) {

        // The object is the root view that getItemView returned. It is removed from the container,
        // and its tag yields the ItemViewHolder.
        View view = (View) object;
        container.removeView(view);
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        ImageView preview = holder.mPreview;
        // The preview's tag holds a PhotoViewAttacher only after an image has finished loading,
        // and cleanup releases that attacher.
        Object o = preview.getTag();
        if (o != null) {

            if (o instanceof PhotoViewAttacher) {
                ((PhotoViewAttacher) o).cleanup();
            }
        }

        // Because of this bounds check, a position beyond the current list skips the cancel call
        // instead of throwing.
        if (position < mAllFiles.size()) {
            if (null != mAllFiles.get(position)) {
                mAllFiles.get(position).cancelPreviewTask(preview);
            }
        }
        // Clearing the bitmap drops the torn-down page's reference to the loaded image.
        preview.setImageBitmap(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.share:

                // Share acts only when the list reaches the current position. Delete needs the
                // same, and is also skipped while the fragment's progress bar is showing.
                if (mAllFiles != null && mAllFiles.size() > mCurrentPosition) {
                    shareFile(mAllFiles.get(mCurrentPosition));
                }

                break;
            case R.id.delete: {

                if (!mBrowserFragment.isProgressBarShowing() && mAllFiles != null && mAllFiles.size() > mCurrentPosition) {
                    showDeleteDialog(mAllFiles.get(mCurrentPosition));
                }
                break;
            }
            default:
                // Unhandled items return false so other handlers can process them; handled items
                // fall through to return true.
                return false;
        }

        return true;
    }

    @Override
    public void loadThumbnail(ImageView imageView, BrowserFile itemData) {

        // Unknown media types use the generic file placeholder both while loading and on failure.
        // Images and videos get their own loading drawable and -1 as the failure argument.
        int resId = R.drawable.file_placeholder;
        int failedId = R.drawable.file_placeholder;

        switch (itemData.getFileMediaType()) {
            case Image:
                resId = R.drawable.thumb_listphotos;
                failedId = -1;
                break;

            case Video:
                resId = R.drawable.thumb_listvideos;
                failedId = -1;
                break;

            default:
                break;
        }

        loadThumbnail(resId, failedId, imageView, itemData);
    }

    private class ItemViewHolder {
        private ImageView mPreview;
    }
}
