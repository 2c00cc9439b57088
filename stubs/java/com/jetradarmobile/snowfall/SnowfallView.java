// Stand-in for com.jetradarmobile.snowfall.SnowfallView (android-snowfall), which Maven Central does not
// serve: a plain View; the app only shows or hides it.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing; the library animates falling snow.
 */
public class SnowfallView extends View {

    public SnowfallView(Context context) {
        super(context);
    }

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
