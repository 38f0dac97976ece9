/*
 * Base for tabbed screens: it inflates a layout holding a PagerSlidingTabStrip and a ViewPager and
 * links them through an inner FragmentPagerAdapter. That adapter forwards getItem, getPageTitle
 * and getCount to the abstract methods that subclasses implement. Tab fragments are managed by
 * this fragment's child fragment manager. The action-bar title is set on each resume when the host
 * is an AppCompatActivity. Activity results are passed on only to the fragment on the current
 * page.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.fragment.SafeFragment;
import com.obtazo.android.biu.ui.browser.view.PagerSlidingTabStrip;

public abstract class PagerSlidingTabFragment extends SafeFragment {

    /**
     * Null when the host is not an AppCompatActivity, in which case onResume leaves the title
     * alone.
     */
    protected AppCompatActivity mActionBarActivity;
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;
    protected ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager_sliding_tab, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof AppCompatActivity) {
            mActionBarActivity = (AppCompatActivity) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mActionBarActivity) {
            // Done on every resume, so the title is set again when returning from another screen.
            mActionBarActivity.getSupportActionBar().setTitle(getActionBarTitle());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip.setAllCaps(true);
        mPagerSlidingTabStrip.setBackgroundColor(getResources().getColor(R.color.white));
        // The child fragment manager nests the tab fragments under this fragment rather than the
        // activity.
        mViewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager()));
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Asks the subclass for the fragment at the current index; on tab 2 of the music pager
        // only the albums fragment sees the result.
        Fragment fragment = getItem(mViewPager.getCurrentItem());
        // A fragment that is not attached is skipped instead of receiving the result.
        if (fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected abstract String getActionBarTitle();
    /**
     * Must return a fragment for every index below getCount.
     */
    protected abstract Fragment getItem(int i);
    protected abstract CharSequence getPageTitle(int position);
    protected abstract int getCount();

    /**
     * Holds no state of its own; each call is forwarded to the enclosing fragment's abstract
     * methods.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return PagerSlidingTabFragment.this.getItem(i);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PagerSlidingTabFragment.this.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return PagerSlidingTabFragment.this.getCount();
        }
    }

}
