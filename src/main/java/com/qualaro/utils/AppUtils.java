package com.qualaro.utils;

import android.content.res.Resources;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {

    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
