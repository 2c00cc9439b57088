/*
 * Lets the normal ImageView measuring decide the width, then replaces only the height while the
 * ratio is switched on. The ratio starts at 1, so enabling it without setting a ratio makes the
 * view square.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view whose height follows its measured width: height = width * aspectRatio, while the
 * ratio is enabled.
 */
public class AspectRatioImageView extends AppCompatImageView {

    private float aspectRatio = 1f;
    private boolean aspectRatioEnabled;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled) {
            int width = getMeasuredWidth();
            // The cast truncates: width 300 and ratio 0.333 give 99.9, which is measured as 99.
            setMeasuredDimension(width, (int) (width * aspectRatio));
        }
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setAspectRatioEnabled(boolean enabled) {
        this.aspectRatioEnabled = enabled;
        requestLayout();
    }
}
