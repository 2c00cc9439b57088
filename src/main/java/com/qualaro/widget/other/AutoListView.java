/*
 * Replaces the parent's height limit with AT_MOST of the largest size a MeasureSpec can carry, so
 * ListView measures every row and takes their full height instead of scrolling.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that grows to show all its rows, for use inside a scrolling page.
 */
public class AutoListView extends ListView {

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
