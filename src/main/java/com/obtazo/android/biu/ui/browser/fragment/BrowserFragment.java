/*
 * Common base for browser screens. It inflates the subclass's layout, gets the adapter in onCreate
 * and starts the first page load on the first onResume after creation. The adapter reports
 * progress through the load, delete and share callbacks, which toggle the progress bar and pass
 * non-zero error codes to handleErrorCode. Code 204 opens the sign-in activity from a visible
 * fragment, and a successful sign-in reloads the first page; any other code shows a toast.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.fragment.SafeFragment;
import com.obtazo.android.biu.ui.browser.Adapter.BrowserAdapter;

import java.util.List;

public abstract class BrowserFragment extends SafeFragment {
    /**
     * Request and result codes shared with subclasses and with the screens they start; the
     * subclasses compare them in onActivityResult.
     */
    public final static int REQUEST_CODE_SIGN_IN_ACTIVITY_FROM_FRAGMENT = 8930;
    public final static int REQUEST_CODE_VIEW_FOLDER = 8931;
    public final static int RESULT_CODE_FINISHED_BY_DELETION = 9001;
    public final static int RESULT_CODE_HAS_ANY_ITEM_DELETED = 9002;

    protected boolean mIsRootFragment;
    /**
     * Set in onCreate and cleared on the first onResume, so later resumes do not reload the list.
     */
    protected boolean mIsFirstCreated = false;
    protected AppCompatActivity mActionBarActivity;

    protected ProgressBar mProgressBar;
    protected BrowserAdapter mBrowserAdapter;

    protected abstract ProgressBar getProgressBar(View rootView);

    protected abstract BrowserAdapter getBrowserManager();

    protected abstract String getActionBarTitle();

    protected abstract int getLayoutResource();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AppCompatActivity) {
            this.mActionBarActivity = (AppCompatActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so subclasses must be able to build their adapter from
        // state set in onAttach or earlier.
        mBrowserAdapter = getBrowserManager();
        mIsFirstCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(this.getLayoutResource(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = getProgressBar(view);
        // A root fragment has no parent fragment; only a root sets the action bar title and is
        // tested with isVisible in handleErrorCode.
        mIsRootFragment = (getParentFragment() == null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBarActivity != null && mIsRootFragment) {
            mActionBarActivity.getSupportActionBar().setTitle(getActionBarTitle());
        }
        mActionBarActivity.invalidateOptionsMenu();

        // Loading waits for onResume, when the activity is attached and the view with its progress
        // bar exists.
        if (mIsFirstCreated) {
            mBrowserAdapter.loadFirstPage();
            mIsFirstCreated = false;
        }
    }

    public AppCompatActivity getActionBarActivity() {
        return mActionBarActivity;
    }

    protected void showProgressBar(boolean show) {
        if (mProgressBar != null) {
            if (show) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    public boolean isProgressBarShowing() {
        if (mProgressBar != null) {
            return mProgressBar.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    public void handleErrorCode(int errorCode) {
        if (errorCode == 204) {
            boolean allowStartSignInActivity = false;
            // A nested fragment can count as visible while off screen, so it is judged by the
            // user-visible hint set by its parent.
            if (mIsRootFragment) {
                allowStartSignInActivity = isVisible();
            } else {
                allowStartSignInActivity = getUserVisibleHint();

            }

            if (allowStartSignInActivity) { // 只在已显示的fragment中处理errorCode
                startActivityForResult(new Intent(getActivity(), SignInActivity.class),
                        REQUEST_CODE_SIGN_IN_ACTIVITY_FROM_FRAGMENT);
            }

        } else {
            ToastEx.showErrorMessage(getActivity(), errorCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored here; subclasses handle REQUEST_CODE_VIEW_FOLDER before
        // calling this.
        if (REQUEST_CODE_SIGN_IN_ACTIVITY_FROM_FRAGMENT == requestCode) {
            Activity activity = getActivity();
            if (Activity.RESULT_OK == resultCode) {  // SignIn成功返回，重新加载第一页
                getBrowserManager().loadFirstPage();
            }
        }
    }

    public void onLoadFirstPageStart() {
        showProgressBar(true);
    }

    public void onLoadFirstPageEnd(int errorCode, String fileSumActualText) {
        showProgressBar(false);
        if (errorCode != 0) {
            handleErrorCode(errorCode);
        }
    }

    public void onLoadNextPageStart() {
        // 此基类中不显示loading，由子类决定表现
    }

    public void onLoadNextPageEnd(int errorCode, String fileSumActualText) {
        if (errorCode != 0) {
            handleErrorCode(errorCode);
        }
    }

    public void onDeleteStart() {
        showProgressBar(true);
    }

    /**
     * deletedFiles must not be null. Even when an error is reported, the list is reloaded if any
     * file was deleted, so a partly failed deletion still shows current contents.
     */
    public void onDeleteEnd(int errorCode, int count, List<BrowserFile> deletedFiles) {
        showProgressBar(false);
        if (errorCode != 0) {
            handleErrorCode(errorCode);
        }
        if (!deletedFiles.isEmpty()) {
            mBrowserAdapter.loadFirstPage();
        }

    }

    public void onShareStart() {
        showProgressBar(true);
    }

    public void onShareEnd(int errorCode) {
        showProgressBar(false);
        if (errorCode != 0) {
            handleErrorCode(errorCode);
        }
    }
}
