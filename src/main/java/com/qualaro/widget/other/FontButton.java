/*
 * Button that adds nothing to AppCompatButton except the inflation constructor, so it can only be
 * created from a layout.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button: layouts use it wherever a Button shows the shop's text.
 */
public class FontButton extends AppCompatButton {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
