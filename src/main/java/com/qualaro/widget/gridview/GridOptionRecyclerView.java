/*
 * Grid layout manager whose only addition is a constructor that takes the span count first and
 * passes both arguments to GridLayoutManager unchanged.
 */
package com.qualaro.widget.gridview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager for option chips shown spanCount to a row.
 */
public class GridOptionRecyclerView extends GridLayoutManager {

    public GridOptionRecyclerView(int spanCount, Context context) {
        super(context, spanCount);
    }
}
