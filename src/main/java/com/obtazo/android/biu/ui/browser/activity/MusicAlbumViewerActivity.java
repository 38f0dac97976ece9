/*
 * Opens a music view grouped by album for the BrowserFolder passed under "FileOrFolder", hosting a
 * MusicAlbumViewerFragment in the content container. Inheriting from the indicator activity gives
 * it the started and bound audio service and the action bar playing indicator, while a null intent
 * ends the activity.
 */
package com.obtazo.android.biu.ui.browser.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.MusicAlbumViewerFragment;

/**
 * Music Browser by album information
 */
public class MusicAlbumViewerActivity extends MusicBrowserWithIndicatorActivity
{
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The parent onCreate starts and binds AudioPlayerService, so this call comes before the
		// fragment is added.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

		//Retrieve the browser folder that has been stored by last activity
		Intent intent = getIntent();
		if(intent != null) {
			BrowserFolder browserFolder = (BrowserFolder)intent.getSerializableExtra("FileOrFolder");
			if(browserFolder != null) {
				MusicAlbumViewerFragment musicAlbumViewerFragment =
						MusicAlbumViewerFragment.newInstance(browserFolder);
				FragmentTransaction transaction =
						getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content, musicAlbumViewerFragment);
				transaction.commit();
			}
		}else {
			finish();
		}
	}	
}
