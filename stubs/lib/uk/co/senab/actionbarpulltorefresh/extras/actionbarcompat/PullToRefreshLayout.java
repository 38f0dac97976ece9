package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.android.biu.R;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for the ActionBar-PullToRefresh library's PullToRefreshLayout (actionbarcompat extra):
 * a FrameLayout in which pulling a pullable view down while it shows its top starts a refresh.
 * A header bar across the top (a text with id R.id.ptr_text over a progress bar) fills while the
 * user pulls; released past the refresh distance, the layout turns to refreshing, keeps the
 * header shown and tells the listener. The owner ends the refresh with setRefreshing(false).
 */
public class PullToRefreshLayout extends FrameLayout {

    private final LinearLayout mHeaderView;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderProgress;
    private final int mTouchSlop;
    private View[] mPullableViews = new View[0];
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private View mPulledView;
    private float mDownY;
    private float mPullFraction;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        mHeaderText = new TextView(context);
        mHeaderText.setId(R.id.ptr_text);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeaderText.setTextColor(Color.WHITE);
        int padding = dp(8);
        mHeaderText.setPadding(padding, padding, padding, padding);
        mHeaderText.setText(R.string.loading);
        mHeaderView.addView(mHeaderText, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mHeaderProgress.setMax(100);
        mHeaderView.addView(mHeaderProgress, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderView.setVisibility(GONE);
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * The header bar shown across the top while pulling and refreshing; it holds R.id.ptr_text.
     */
    public View getHeaderView() {
        return mHeaderView;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or ends the refreshing state without telling the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        mDragging = false;
        if (refreshing) {
            mHeaderText.setVisibility(VISIBLE);
            mHeaderProgress.setIndeterminate(true);
            mHeaderView.setVisibility(VISIBLE);
        } else {
            mHeaderView.setVisibility(GONE);
            mHeaderProgress.setIndeterminate(false);
            mHeaderProgress.setProgress(0);
        }
    }

    /**
     * The views a pull can start on; with none, any child of this layout.
     */
    public void setPullableViews(View[] views) {
        mPullableViews = views;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The header stays above the content.
        if (child != mHeaderView && mHeaderView != null) {
            bringChildToFront(mHeaderView);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownY = ev.getY();
                mPulledView = findPullableViewAtTop(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mPulledView = null;
                break;
        }
        return mDragging;
    }

    /**
     * Also receives the whole gesture when no child takes the touch, so a pull can start here too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && !mRefreshing && startDragIfPulled(ev)) {
                return true;
            }
            boolean handled = super.onTouchEvent(ev) || mPulledView != null;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mPulledView = null;
            }
            return handled;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                showPull((ev.getY() - mDownY) / getRefreshDistance());
                break;
            case MotionEvent.ACTION_UP:
                mDragging = false;
                if (mPullFraction >= 1f) {
                    setRefreshing(true);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefreshStarted(mPulledView);
                    }
                } else {
                    mHeaderView.setVisibility(GONE);
                }
                mPulledView = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mPulledView = null;
                mHeaderView.setVisibility(GONE);
                break;
        }
        return true;
    }

    /**
     * Starts dragging once the touch has moved down past the touch slop from a pullable view at its
     * top.
     */
    private boolean startDragIfPulled(MotionEvent ev) {
        if (!mDragging && mPulledView != null && ev.getY() - mDownY > mTouchSlop) {
            mDragging = true;
            mDownY = ev.getY();
            showPull(0);
        }
        return mDragging;
    }

    private void showPull(float fraction) {
        mPullFraction = Math.max(0f, fraction);
        mHeaderText.setVisibility(GONE);
        mHeaderProgress.setIndeterminate(false);
        mHeaderProgress.setProgress(Math.round(Math.min(1f, mPullFraction) * 100));
        mHeaderView.setVisibility(VISIBLE);
    }

    /**
     * How far a pull must go to start a refresh: a third of this layout's height.
     */
    private float getRefreshDistance() {
        return getHeight() > 0 ? getHeight() / 3f : dp(96);
    }

    /**
     * The pullable view under the touch that is scrolled to its top, or null.
     */
    private View findPullableViewAtTop(MotionEvent ev) {
        View[] views = mPullableViews;
        if (views.length == 0) {
            views = new View[getChildCount()];
            for (int i = 0; i < views.length; i++) {
                views[i] = getChildAt(i);
            }
        }
        Rect rect = new Rect();
        for (View view : views) {
            if (view == mHeaderView || view.getVisibility() != VISIBLE || !isDescendant(view)) {
                continue;
            }
            rect.set(0, 0, view.getWidth(), view.getHeight());
            offsetDescendantRectToMyCoords(view, rect);
            if (rect.contains((int) ev.getX(), (int) ev.getY()) && !view.canScrollVertically(-1)) {
                return view;
            }
        }
        return null;
    }

    private boolean isDescendant(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == this) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
