/*
 * Rating bar built in the platform's small style and made an indicator in its constructor, so taps
 * cannot change it and setScore is the only way its value moves.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Small read-only star bar that shows a product's average score.
 */
public class CustomRatingBar extends RatingBar {

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setIsIndicator(true);
    }

    public void setScore(float score) {
        setRating(score);
    }
}
