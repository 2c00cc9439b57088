/*
 * Inflates its template straight into itself, because attachToRoot is true, and keeps the hint
 * text view found there. setHint only changes that text, and the view sets up no click handling of
 * its own.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.qualaro.carplus.R;

/**
 * Search bar under the home toolbar: a search icon and a hint. It only shows the hint; the
 * caller opens the search screen on a tap.
 */
public class SearchLayout extends LinearLayout {

    private final FontTextView hintText;

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.template_search_layout, this, true);
        hintText = findViewById(R.id.search_hint_text);
    }

    public void setHint(String hint) {
        hintText.setText(hint);
    }
}
