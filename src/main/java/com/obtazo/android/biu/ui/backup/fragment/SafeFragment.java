package com.obtazo.android.biu.ui.backup.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obtazo.android.biu.BIUApplication;

/**
 * Fragment base whose string lookup also works while the fragment is not attached to an activity
 * (callbacks from loaders and services can arrive after a detach), where Fragment.getString would
 * throw IllegalStateException.
 */
public class SafeFragment extends Fragment {

    /**
     * Reads the string through the host activity while attached, otherwise through the
     * application context.
     */
    public String getStringSafely(int resId) {
        Context context = getActivity();
        if (context == null) {
            context = BIUApplication.getInstance();
        }
        return context.getString(resId);
    }
}
