/*
 * Lets the user page through media, choosing between two ways to build a MediaViewPagerFragment
 * from the launching intent. When the "FileOrFolder" extra is a BrowserFolder the pager opens that
 * folder at the index in "CurrentPosition"; otherwise the extra is treated as one file and the
 * "ParentFolder" extra supplies the folder around it. The fragment then replaces anything in the
 * content container, and a null intent finishes the activity.
 */
package com.obtazo.android.biu.ui.browser.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.MediaViewPagerFragment;

/**
 * Media view pager allows user to page through media files.
 * Opens either a folder at a given position or a single file within its parent folder.
 */
public class ViewPagerActivity extends BrowserActionBarActivity {

    /**
     * Intent extra key callers use to pass the starting position when the opened extra is a
     * folder.
     */
    public static final String KEY_CURRENT_POSITION = "CurrentPosition";

    @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);

		 setContentView(R.layout.fragment);
		 getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

		 Intent intent = getIntent();
		 if(intent != null)
		 {
             MediaViewPagerFragment mediaPagerFragment = null;
             BrowserFile browserFile = (BrowserFile)intent.getSerializableExtra("FileOrFolder");
             if(browserFile instanceof BrowserFolder)
			 {
                 // An absent key yields 0.
                 int  currentPosition = intent.getIntExtra(KEY_CURRENT_POSITION, 0);

                 mediaPagerFragment = MediaViewPagerFragment.newInstance(
                        (BrowserFolder)browserFile,
                        currentPosition);
			 }
			 else
             {
                 BrowserFolder parentFolder = (BrowserFolder)intent.getSerializableExtra("ParentFolder");
                 mediaPagerFragment = MediaViewPagerFragment.newInstance(browserFile, parentFolder);
			 }

			 FragmentTransaction transaction =
					    getSupportFragmentManager().beginTransaction();
 			 transaction.replace(R.id.content, mediaPagerFragment);
			 transaction.commit();
         }
	     else {
			 finish();
		 }
	 }


}
