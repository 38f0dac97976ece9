/*
 * GridView that is given an AT_MOST height so large that it takes the full height of all its rows,
 * not a scrolling window of them.
 */
package com.obtazo.android.biu.ui.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandedHeightGridView extends GridView {

    public ExpandedHeightGridView(Context context) {
        super(context);
    }

    public ExpandedHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedHeightGridView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // largest size a measure spec can hold, so the grid shows all its rows
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The width spec is passed through unchanged, and only the height limit is replaced.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
