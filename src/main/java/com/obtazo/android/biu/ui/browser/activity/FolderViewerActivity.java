/*
 * Shows one folder: reads a BrowserFolder from the launching intent under "FileOrFolder", builds a
 * FolderViewerFragment from it and places it in the layout's content container, while a null
 * intent closes the activity instead.
 */
package com.obtazo.android.biu.ui.browser.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.FolderViewerFragment;

/**
 * Allow user to view a particular folder
 */
public class FolderViewerActivity extends BrowserActionBarActivity
{
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout is set first because the transaction below targets its R.id.content
		// container.
		setContentView(R.layout.fragment);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		
		//Retrieve the browser folder that has been passed from last activity
		Intent intent = getIntent();
		if(intent != null) {
			BrowserFolder browserFolder = (BrowserFolder)intent.getSerializableExtra("FileOrFolder");
			if(browserFolder != null) {
				FolderViewerFragment folderGridViewFragment = FolderViewerFragment.newInstance(browserFolder);
				FragmentTransaction transaction =
						getSupportFragmentManager().beginTransaction();
				// Replace removes any fragment already in the container before adding the new one.
				transaction.replace(R.id.content, folderGridViewFragment);
				transaction.commit();
			}
		}else {
			finish();
		}

	}

}
