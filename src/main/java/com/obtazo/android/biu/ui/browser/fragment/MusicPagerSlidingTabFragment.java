/*
 * Gives the base tab pager five music tabs: songs, artists, albums, genres and playlists. Each tab
 * fragment is created on first request and cached in a field, so later requests for the same index
 * return the same instance. Page titles use the same index order, and getCount returns 5 to match.
 * An index outside 0–4 gives null from both getItem and getPageTitle.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import androidx.fragment.app.Fragment;

import com.obtazo.android.biu.R;

public class MusicPagerSlidingTabFragment extends PagerSlidingTabFragment {

    /**
     * One cached tab fragment per index, filled lazily by getItem.
     */
    private Fragment mMusicSongsFragment;
    private Fragment mMusicAlbumsFragment;
    private Fragment mMusicArtistsFragment;
    private Fragment mMusicPlaylistsFragment;
    private Fragment mMusicGenresFragment;

    @Override
    protected String getActionBarTitle() {
        return getStringSafely(R.string.music);
    }

    @Override
    protected Fragment getItem(int i) {
        // Index 1 is artists and 2 is albums; getPageTitle must keep this order, or tabs would
        // show the wrong labels.
        switch (i) {
            case 0:
                if (null == mMusicSongsFragment) {
                    // Created without arguments, so MusicSongsFragment falls back to the songs
                    // root in its onAttach.
                    mMusicSongsFragment = new MusicSongsFragment();
                }
                return mMusicSongsFragment;
            case 1:
                if (null == mMusicArtistsFragment) {
                    mMusicArtistsFragment = new MusicArtistsFragment();
                }
                return mMusicArtistsFragment;
            case 2:
                if (null == mMusicAlbumsFragment) {
                    mMusicAlbumsFragment = new MusicAlbumsFragment();
                }
                return mMusicAlbumsFragment;
            case 3:
                if (null == mMusicGenresFragment) {
                    mMusicGenresFragment = new MusicGenresFragment();
                }
                return mMusicGenresFragment;
            case 4:
                if (null == mMusicPlaylistsFragment) {
                    mMusicPlaylistsFragment = new MusicPlaylistsFragment();
                }
                return mMusicPlaylistsFragment;
            default:
                return null;
        }
    }

    @Override
    protected CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return getStringSafely(R.string.music_title_songs);
            case 1:
                return getStringSafely(R.string.music_title_artists);
            case 2:
                return getStringSafely(R.string.music_title_albums);
            case 3:
                return getStringSafely(R.string.music_title_genres);
            case 4:
                return getStringSafely(R.string.music_title_playlists);
            default:
                return null;
        }
    }

    @Override
    protected int getCount() {
        // Must equal the number of cases handled in getItem and getPageTitle.
        return 5;
    }

}
