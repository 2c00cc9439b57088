/*
 * Linear layout manager that adds nothing to LinearLayoutManager; its constructor passes
 * orientation and reverse order straight through, so both are fixed when it is created.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The app's linear layout manager for its horizontal and vertical strips.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
