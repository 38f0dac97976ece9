/*
 * Shared base for the backup screens. It keeps the host activity, reads a layout resource ID and a
 * title from the arguments or saved state, inflates that layout in onCreateView, and then calls
 * initContent and initTitle for subclasses to fill in. The layout ID and title are written back in
 * onSaveInstanceState, so a recreated fragment rebuilds the same view.
 */
package com.obtazo.android.biu.ui.backup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;

public abstract class FragmentCommon extends SafeFragment {

    protected static final String CURRENT_DIR = "currentDir";
    protected static final String SORT_CRITERIA = "SortCriteria";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_LAYOUT = "layout";

    protected AppCompatActivity mParentActivity;

    protected String mTitle;
    protected BIUApplication mApplication;
    protected View mContentView;

    private int mContentViewID;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is an AppCompatActivity; onCreate and the subclasses use it
        // for the action bar and for views.
        mParentActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = BIUApplication.getInstance();

        // Arguments are used only on first creation. After recreation the saved bundle wins;
        // onSaveInstanceState writes it under the same keys.
        if (getArguments() != null && savedInstanceState == null) {
            mContentViewID = getArguments().getInt(KEY_LAYOUT);
            mTitle = getArguments().getString(KEY_TITLE);
        } else if (savedInstanceState != null) {
            mContentViewID = savedInstanceState.getInt(KEY_LAYOUT);
            mTitle = savedInstanceState.getString(KEY_TITLE);
        }
        setHasOptionsMenu(true);
        ActionBar actionBar = mParentActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(getResources().getDrawable( R.drawable.actionbar_background));
        }
    }

    /**
     * Valid only after onCreateView has inflated mContentView.
     */
    protected View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, mTitle);
        outState.putInt(KEY_LAYOUT, mContentViewID);
    }

    protected void finish() {
        mParentActivity.finish();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A zero ID inflates nothing and leaves mContentView unset, while initContent still runs.
        if (mContentViewID != 0) {
            mContentView = inflater.inflate(mContentViewID, null);
        }

        initContent();
        initTitle();
        return mContentView;
    }

    /**
     * A MainActivityWithoutSlide host gets the title on the activity itself; any other host gets
     * it on the support action bar, if there is one.
     */
    protected void initTitle() {
        if (mTitle != null) {
            if(mParentActivity instanceof MainActivityWithoutSlide) {
                mParentActivity.setTitle(mTitle);
            }else {
                ActionBar actionBar = mParentActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(mTitle);
                }
            }
        }
    }

    protected void initContent() {

    }
}
