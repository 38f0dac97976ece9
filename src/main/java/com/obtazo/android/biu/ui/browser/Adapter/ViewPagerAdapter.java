/*
 * Drives a ViewPager of media previews while reusing BrowserAdapter's paged loading. The
 * list-adapter methods are disabled, and the inner MyViewPagerAdapter builds pages from mAllFiles
 * through the subclass's getItemView and onDestroyItem. The adapter shows either one file or a
 * folder's children, starting at a given position. setViewPager must run before content arrives,
 * because updateContent uses mViewPager. Page changes update mCurrentPosition and the "n of total"
 * title, and request more pages near the end. loadPreview shows a progress bar, adds zoom to
 * loaded images and reports failures only for the visible page.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.cache.FileContentCache;
import com.obtazo.android.biu.ui.browser.fragment.MediaViewPagerFragment;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public abstract class ViewPagerAdapter extends BrowserAdapter {

    /**
     * When this many or fewer loaded pages remain after the current one, the next page is
     * requested.
     */
    protected static final int PRELOAD_COUNT_REMAIN = 3;

    /**
     * Set only by the single-file constructor. When it is non-null, loadFirstPage bypasses the
     * folder and the title shows the file name.
     */
    protected BrowserFile mSingleFile;
    /**
     * Holds the loaded files behind the pages, and each first page replaces the whole list.
     */
    protected ArrayList<BrowserFile> mAllFiles = new ArrayList<>();
    /**
     * Index of the visible page. It starts at the constructor's position and is clamped when the
     * first page holds fewer files.
     */
    protected int mCurrentPosition = 0;
    protected ViewPager mViewPager;
    protected PagerAdapter mPagerAdapter;
    protected AppCompatActivity mActionBarActivity;

    public ViewPagerAdapter(BrowserFolder browserFolder, int currentPosition, MediaViewPagerFragment browserFragment) {
        super(browserFolder, browserFragment);
        mCurrentPosition = currentPosition;
        mPagerAdapter = new MyViewPagerAdapter();
        mActionBarActivity = mBrowserFragment.getActionBarActivity();
    }

    public ViewPagerAdapter(BrowserFile file, BrowserFolder browserFolder, MediaViewPagerFragment browserFragment) {
        super(browserFolder, browserFragment);
        mSingleFile = file;
        mPagerAdapter = new MyViewPagerAdapter();
        mActionBarActivity = mBrowserFragment.getActionBarActivity();
    }

    /**
     * These list-adapter methods are final and inert, because pages come from mPagerAdapter rather
     * than from an AdapterView.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public final int getCount() {
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public void loadFirstPage() {
        // With a single file, a one-item list goes straight to updateContent as page 0 and the
        // folder is never loaded.
        if (null == mSingleFile) {
            super.loadFirstPage();
        } else {
            ArrayList<BrowserFile> fileList = new ArrayList<>();
            fileList.add(mSingleFile);
            updateContent(fileList, 0);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.setAdapter(mPagerAdapter);
        // The listener tracks the page and updates the title against the folder's total child
        // count, not the loaded count. Example: with 50 children and 20 loaded, selecting index 16
        // gives 20 - 16 - 1 = 3, which is at most 3. If no load is running and 20 < 50,
        // loadNextPage is called.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                mCurrentPosition = position;
                mActionBarActivity.getSupportActionBar().setTitle(
                        String.format(mBrowserFragment.getStringSafely(R.string.viewpager_num),
                                mCurrentPosition + 1, mCurrentBrowserFolder.getChildCount()));

                if (mContentCount - mCurrentPosition - 1 <= PRELOAD_COUNT_REMAIN && !mIsLoadingNextPage.get()) {
                    if (mContentCount < mCurrentBrowserFolder.getChildCount()) {
                        loadNextPage();
                    }
                }
            }
        });
    }

    @Override
    protected String updateContent(ArrayList<BrowserFile> content, int pageIndex) {

        // This override applies only the first page; for any other page index it changes nothing
        // and returns null.
        if (pageIndex == 0) {

            if (null != content && !content.isEmpty()) {
                mContentCount = content.size();
                // The list is assigned before sorting in place, so mAllFiles ends up in the sorted
                // order.
                mAllFiles = content;
                sortList(content, mSorCriteria);
                // A start position past the end is clamped to the last file; for example, 10 with
                // 4 files becomes 3.
                if (mCurrentPosition >= mContentCount) {
                    mCurrentPosition = mContentCount - 1;
                }
                // Setting the adapter again rebuilds the pages from the new list before the pager
                // jumps to the current item.
                mViewPager.setAdapter(mPagerAdapter);
                mViewPager.setCurrentItem(mCurrentPosition);

                if (null != mSingleFile) {
                    mActionBarActivity.getSupportActionBar().setTitle(mSingleFile.getFileName());
                } else {
                    mActionBarActivity.getSupportActionBar().setTitle(
                            String.format(mBrowserFragment.getStringSafely(R.string.viewpager_num),
                                    mCurrentPosition + 1, mCurrentBrowserFolder.getChildCount()));
                }
            } else {
                // A null or empty first page pops the back stack and leaves the viewer.
                mBrowserFragment.getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        return null;
    }

    protected abstract void onDestroyItem(ViewGroup container, int position, Object object);

    public abstract boolean onOptionsItemSelected(MenuItem menuItem);

    public String getActionBarTitle() {

        // The title is the file's name in single-file mode. It is empty when the child count is
        // negative or nothing is loaded, and otherwise it is the position-of-total string.
        if(null != mSingleFile) {
            return mSingleFile.getFileName();
        } else if(mCurrentBrowserFolder.getChildCount() < 0 || 0 == mContentCount) {
            return "";
        } else {
            return String.format(mBrowserFragment.getStringSafely(R.string.viewpager_num),
                    mCurrentPosition + 1, mCurrentBrowserFolder.getChildCount());
        }
    }

    protected void loadPreview(final BrowserFile file, final int position, final ImageView imageView, final ProgressBar progressBar) {

        // The progress bar stays visible until a failure, completion or cancel callback hides it.
        progressBar.setVisibility(View.VISIBLE);

        file.getPreviewContent(R.drawable.thumb_listphotos_large, imageView, new FileContentCache.PreviewLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, ImageView view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, ImageView view, int reason, final String error) {

                // Each callback checks that the fragment is still added, then touches views only
                // inside a runnable posted to the UI thread.
                if (mBrowserFragment.isAdded()) {

                    mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Only the selected page shows a toast, so failures of neighbouring
                            // preloaded pages stay silent. The error text, when present, is
                            // appended in parentheses.
                            if (position == mCurrentPosition) {
                                ToastEx.show(
                                        mActionBarActivity,
                                        new StringBuilder().append(
                                                mActionBarActivity.getString(R.string.browser_load_image_failed)).append(
                                                error == null ? "" : "(" + error + ")").toString());
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, final ImageView view, Bitmap loadedImage) {

                if (mBrowserFragment.isAdded()) {

                    mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            // Only images get a PhotoViewAttacher. It is stored in the image
                            // view's tag, where PhotoVideoViewPagerAdapter's onDestroyItem finds
                            // it and calls cleanup.
                            if (MediaType.Image == file.getFileMediaType()) {
                                PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
                                imageView.setTag(photoViewAttacher);

                                photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                    @Override
                                    public void onPhotoTap(View view, float v, float v2) {
                                        if (mActionBarActivity != null) {
                                            if (mActionBarActivity.getSupportActionBar().isShowing()) {
                                                mActionBarActivity.getSupportActionBar().hide();
                                            } else {
                                                mActionBarActivity.getSupportActionBar().show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, final ImageView view) {

                if (mBrowserFragment.isAdded()) {

                    mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    protected class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count is the number of loaded files, which can be smaller than the folder's
            // child count shown in the title.
            return mAllFiles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Passing null for convertView means every page gets a newly built view.
            return getItemView(mAllFiles.get(position), position, null, container);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            onDestroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches only when it is the
            // same object.
            return view == object;
        }
    }
}
