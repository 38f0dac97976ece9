/*
 * Lists genre folders using the artist rows, sort order and initial-letter headers it inherits
 * from MusicArtistAdapter. Only the footer wording, in singular and plural genre form, is its own,
 * and a tap opens the song list for the chosen genre folder.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.MusicSongsActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class MusicGenreAdapter extends MusicArtistAdapter {

    public MusicGenreAdapter(BrowserFolder folder, AbsListViewFragment browserFragment) {
        super(folder, browserFragment);
    }

    @Override
    protected String getFooterViewString() {
        // Returns null while the fragment is detached, so no resource is read then.
        if (mBrowserFragment.isDetached()) {
            return null;
        }

        StringBuilder footerViewText = new StringBuilder();
        // The plural resource is used only above 1: 4 gives "4 " plus foot_genres, and 1 or 0
        // gives foot_genre.
        if (mContentCount > 1) {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_genres));
        } else {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_genre));
        }
        return footerViewText.toString();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent = new Intent(mBrowserFragment.getActivity(), MusicSongsActivity.class);
        Bundle bundle = new Bundle();
        // A null item ends the click before any activity starts.
        if (getItem(position) == null) {
            return;
        }
        bundle.putSerializable("FileOrFolder", (BrowserFolder) getItem(position));
        // The activity starts from the parent fragment if one exists, else from this fragment, so
        // request code 8931 returns to that fragment.
        intent.putExtras(bundle);

        (mBrowserFragment.getParentFragment() == null ? mBrowserFragment : mBrowserFragment.getParentFragment())
                .startActivityForResult(intent, 8931);
    }

}
