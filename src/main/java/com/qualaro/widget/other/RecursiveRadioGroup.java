/*
 * Keeps one RadioButton checked among all those nested anywhere under the group. After inflation
 * it walks the view tree and points every button's check listener at the group. A check then walks
 * the tree again to uncheck the rest and notifies the listener with the new id. Only buttons
 * present when inflation finishes take part.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group whose RadioButtons may sit at any depth inside it (for example each in its own
 * layout). Checking one unchecks the others and reports the checked id.
 */
public class RecursiveRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RecursiveRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener listener;
    private int checkedId = View.NO_ID;

    public RecursiveRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindRadioButtons(this);
    }

    private void bindRadioButtons(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Setting the listener here replaces any check listener the button already had.
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(this::onButtonChecked);
            } else if (child instanceof ViewGroup) {
                bindRadioButtons((ViewGroup) child);
            }
        }
    }

    private void onButtonChecked(CompoundButton button, boolean isChecked) {
        // Unchecks are ignored, including the ones uncheckOthers causes: with A checked and B
        // tapped, checkedId becomes B, and A's setChecked(false) comes back here with false and
        // returns at once.
        if (!isChecked || button.getId() == checkedId) {
            return;
        }
        checkedId = button.getId();
        uncheckOthers(this, button);
        if (listener != null) {
            listener.onCheckedChanged(this, checkedId);
        }
    }

    private void uncheckOthers(ViewGroup parent, CompoundButton checked) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RadioButton && child != checked) {
                ((RadioButton) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckOthers((ViewGroup) child, checked);
            }
        }
    }
}
