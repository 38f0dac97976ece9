/*
 * List footer that shows one of three states: hidden, a loading spinner with text, or a file count
 * string. init inflates the footer layout into this view, caches its three child views and starts
 * hidden. setStatus then chooses which children are visible and records the status so that
 * getStatus can report it.
 */
package com.obtazo.android.biu.ui.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.android.biu.R;

public class FooterView extends LinearLayout {

    /**
     * Hide sets the whole footer GONE, while Loading and FileSum each show only their own
     * children.
     */
    public enum FooterViewStatus {
        Hide,
        Loading,
        FileSum
    }

    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private TextView mFileSumTextView;
    /**
     * Last status passed to setStatus, which is Hide right after construction.
     */
    private FooterViewStatus mCurrentStatus;

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public FooterView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    private void init(){
        LayoutInflater.from(this.mContext).inflate(R.layout.footer, this, true);

        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        mLoadingText = (TextView)findViewById(R.id.loading_text);
        mFileSumTextView = (TextView)findViewById(R.id.filesum);

        // default hide
        setStatus(FooterViewStatus.Hide, null);
    }

    /**
     * status must not be null, because a switch on a null enum throws NullPointerException. sumStr
     * is read only for FileSum, and the other states ignore it.
     */
    public void setStatus(FooterViewStatus status, String sumStr) {

        mCurrentStatus = status;

        switch (status) {
            case Hide:
                // Child visibilities are left as they were, so the next Loading or FileSum call
                // has to set them again.
                setVisibility(View.GONE);
                break;

            case FileSum:
                setVisibility(View.VISIBLE);

                mProgressBar.setVisibility(View.GONE);
                mLoadingText.setVisibility(View.GONE);

                mFileSumTextView.setText(sumStr);
                mFileSumTextView.setVisibility(View.VISIBLE);
                break;

            case Loading:
                setVisibility(View.VISIBLE);

                mProgressBar.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.VISIBLE);
                mLoadingText.setText(R.string.loading);

                // The old count text is cleared when loading starts, and FileSum sets new text
                // anyway.
                mFileSumTextView.setText(null);
                mFileSumTextView.setVisibility(View.GONE);
                break;

            default:
                setVisibility(View.GONE);
                break;
        }
    }

    public FooterViewStatus getStatus() {
        return mCurrentStatus;
    }
}
