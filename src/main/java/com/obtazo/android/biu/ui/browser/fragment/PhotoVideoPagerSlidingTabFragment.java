/*
 * Supplies a three-page tab pager for photos: page 0 is a photo timeline, page 1 a video timeline
 * and page 2 an album view, each with a tab title from string resources. getItem creates each page
 * fragment on first request and keeps it in a field, so later calls for the same position return
 * the same instance. getCount fixes the page count at 3, and that must match the positions handled
 * in both switches.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import androidx.fragment.app.Fragment;

import com.obtazo.android.biu.R;

/**
 * Photos fragment for photoVideo combined timeline and Album views
 */
public class PhotoVideoPagerSlidingTabFragment extends PagerSlidingTabFragment {
    /**
     * Each cached page stays null until getItem is first asked for its position.
     */
    private Fragment mPhotoTimeLineFragment = null;
    private Fragment mVideoTimeLineFragment = null;
    private Fragment mPhotoVideoAlbumFragment= null;

    @Override
    protected String getActionBarTitle() {
        return getStringSafely(R.string.photos);
    }

    @Override
    protected Fragment getItem(int position) {
        Fragment result = null;

        // Any position outside 0 to 2 falls to default, so the method returns null.
        switch (position) {
            case 0:
                //Photo
                if (mPhotoTimeLineFragment == null) {
                    mPhotoTimeLineFragment = new PhotoTimeLineFragment();

                }
                result = mPhotoTimeLineFragment;


                break;
            case 1:
                //Video
                if (mVideoTimeLineFragment == null) {
                    mVideoTimeLineFragment = new VideoTimeLineFragment();

                }
                result = mVideoTimeLineFragment;

                break;
            case 2:
                //Album
                if (mPhotoVideoAlbumFragment == null) {
                    mPhotoVideoAlbumFragment = new PhotoVideoAlbumFragment();

                }

                result = mPhotoVideoAlbumFragment;

                break;

            default:
                break;
        }

        return result;
    }

    @Override
    protected CharSequence getPageTitle(int position) {
        CharSequence result = null;

        // Positions outside 0 to 2 give a null title.
        switch (position) {
            case 0:
                //Photo
                result = getStringSafely(R.string.photos);

                break;
            case 1:
                //Video
                result = getStringSafely(R.string.videos);

                break;
            case 2:
                //Album
                result = getStringSafely(R.string.albums);

                break;

            default:
                break;
        }

        return result;
    }

    @Override
    protected int getCount() {
        return 3;
    }
}
