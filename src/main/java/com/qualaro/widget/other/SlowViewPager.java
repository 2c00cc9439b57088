/*
 * Swaps ViewPager's scroller at construction for one with a decelerating curve that ignores the
 * requested duration, so every page change, by swipe or by code, takes SCROLL_DURATION ms.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * View pager whose page changes scroll more slowly than the default, over SCROLL_DURATION ms.
 */
public class SlowViewPager extends ViewPager {

    private static final int SCROLL_DURATION = 600;

    public SlowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSlowScroller();
    }

    // ViewPager keeps its Scroller in a private field, so it is replaced through reflection.
    private void setSlowScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
                }
            });
        } catch (Exception e) {
            // If the field cannot be found or set, the trace is printed and the pager keeps its
            // default scroller, so construction does not fail here.
            e.printStackTrace();
        }
    }
}
