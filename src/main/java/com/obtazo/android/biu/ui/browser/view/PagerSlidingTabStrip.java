/*
 * Builds one TextView tab per adapter page in setViewPager and keeps the mark on the current page
 * through selectTab. selectTab is the one place that records mSelectedPosition, recolours the
 * tabs, scrolls and asks for a redraw. onDraw then paints the underline below the child at that
 * position. Scrolling needs a measured width, so onLayout repeats it without animation once the
 * strip has been laid out. The pager's adapter must be set before setViewPager, since its page
 * count and titles are read there.
 */
package com.obtazo.android.biu.ui.browser.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.android.biu.R;

/**
 * A scrollable row of tabs over a ViewPager, one per page, titled by the adapter's page titles.
 * The tab of the current page is coloured and underlined; tapping a tab shows its page, and a page
 * change moves the mark and scrolls its tab into view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The scroll view's only child; child i is the tab of page i, which selectTab,
     * scrollToSelectedTab and onDraw rely on.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorColor;
    private final int mIndicatorHeight;
    private final int mTabPadding;
    /**
     * Default text colours taken from the first tab built, restored on tabs that lose the
     * selection.
     */
    private ColorStateList mTabTextColors;
    private boolean mAllCaps = true;
    private ViewPager mViewPager;
    private int mSelectedPosition;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the container stretch to the strip's width when the tabs are narrower, so the tab
        // weights can share the space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A HorizontalScrollView skips onDraw by default; without this the underline would never
        // be drawn.
        setWillNotDraw(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 3 dp converted to pixels, e.g. 9 px at a density of 3.
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        mTabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        mIndicatorColor = getResources().getColor(R.color.green);
        mIndicatorPaint.setColor(mIndicatorColor);
    }

    public void setAllCaps(boolean allCaps) {
        // Stored for tabs built later and applied to those already present.
        mAllCaps = allCaps;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setAllCaps(allCaps);
        }
    }

    /**
     * Builds one tab per page of the pager's adapter, which must be set before.
     */
    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        // Follows page changes from swipes as well as from tab taps.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        // Drops tabs from any earlier adapter before rebuilding.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setAllCaps(mAllCaps);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setFocusable(true);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Captured before any tab is coloured, so it holds the untinted colours.
            if (mTabTextColors == null) {
                mTabTextColors = tab.getTextColors();
            }
            // The weight lets few tabs share the whole width; many tabs keep their own width and
            // scroll.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's current page at once, without waiting for a page change.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            if (i == position) {
                tab.setTextColor(mIndicatorColor);
            } else {
                tab.setTextColor(mTabTextColors);
            }
        }
        scrollToSelectedTab(true);
        invalidate();
    }

    private void scrollToSelectedTab(boolean smooth) {
        View tab = mTabsContainer.getChildAt(mSelectedPosition);
        // Before the first layout the width is 0, and the position may have no tab yet.
        if (tab == null || getWidth() == 0) {
            return;
        }
        // Centres the tab: with the tab's left edge at 500, a strip 400 wide and a tab 100 wide, x
        // = 500 - 150 = 350, putting the tab at 150..250 on screen.
        int x = mTabsContainer.getLeft() + tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Jumps without animation once sizes are known, covering a selection made before
            // layout.
            scrollToSelectedTab(false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = mTabsContainer.getChildAt(mSelectedPosition);
        if (tab == null) {
            return;
        }
        // Content coordinates; the canvas is already shifted by the scroll offset, so the bar
        // moves with its tab.
        int left = mTabsContainer.getLeft() + tab.getLeft();
        // Spans the tab's width along the bottom mIndicatorHeight pixels of the strip.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tab.getWidth(), getHeight(), mIndicatorPaint);
    }
}
