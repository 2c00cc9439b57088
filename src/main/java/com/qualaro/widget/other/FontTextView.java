/*
 * Text view that adds nothing to AppCompatTextView; its three constructors cover creation from
 * code, from a layout, and from a layout with a default style attribute.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view: layouts and code use it wherever a TextView shows the shop's text.
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
