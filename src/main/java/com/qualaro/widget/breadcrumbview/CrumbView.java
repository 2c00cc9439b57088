/*
 * Shows a horizontally scrolling row of breadcrumbs that mirrors a fragment back stack, with one
 * crumb per entry titled by its breadcrumb title. After setActivity registers a back stack
 * listener, each stack change runs updateCrumbs. It drops crumbs whose entry no longer matches,
 * appends a crumb for a new top entry, trims extra crumbs, styles only the last crumb as active
 * and scrolls to the right end. Tapping a crumb pops the stack back to its entry, which fires the
 * listener again.
 */
package com.qualaro.widget.breadcrumbview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.robin.AttributeStyles;
import com.qualaro.widget.other.FontTextView;

public class CrumbView extends HorizontalScrollView {

    private FragmentManager fragmentManager;
    private Resources resources;

    /** Breadcrumb colors for the current and the previous screen titles */
    private int activeColor, inactiveColor;

    /**
     * Sole child of the scroll view; holds the crumbs in back stack order, so child index matches
     * entry index.
     */
    private LinearLayout container;

    @SuppressLint("NewApi")
    public CrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.resources = context.getResources();

        // Get styled attributes
        TypedArray array = resources.obtainAttributes(attrs,
                AttributeStyles.AttributeStyleSet.CrumbViewAttrs);
        try {
            // Index 1 of the attribute set is the active color and index 0 the inactive one; each
            // falls back to a color resource when the layout leaves it unset.
            activeColor = array.getColor(1,resources.getColor(R.color.black));
            inactiveColor = array.getColor(0,resources.getColor(R.color.gray_text_light));
        } finally {
            array.recycle();
        }

        initView(context);
    }

    /**
     * Initialize all the View components
     * @param context context
     */
    private void initView(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(
                resources.getDimensionPixelOffset(R.dimen.crumb_view_padding),
                0,
                resources.getDimensionPixelOffset(R.dimen.crumb_view_padding),
                0
        );
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container);
    }

    /**
     * Set activity for the breadcrumbs view
     * @param activity Parent activity
     */
    public void setActivity(FragmentActivity activity) {
        // Must be called before any crumbs can appear, because updateCrumbs reads fragmentManager
        // and runs only from this listener.
        fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateCrumbs();
            }
        });
    }

    /**
     * Look through the fragment stack and try to render view in optimal way
     */
    private void updateCrumbs() {
        int backStackCount = fragmentManager.getBackStackEntryCount();

        int crumbs = container.getChildCount();

        // Ensure that there is crumb in container for every fragment
        for (int i = backStackCount - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(i);

            // If the crumb at index i is tagged with a different entry, the stack changed from i
            // upward. Removing at index i repeatedly drops every crumb from i to the end, since
            // the later crumbs shift down each time, and crumbs is then reset to i.
            if (i < crumbs && container.getChildAt(i).getTag() != backEntry) {
                for (int j = i; j < crumbs; j++) {
                    container.removeViewAt(i);
                }

                crumbs = i;
            }

            // Crumb exists for this fragment
            if (i < crumbs) {
                continue;
            }
            // New back stack entry is added, update breadcrumbs
            // Inflate item layout
            View item = LayoutInflater.from(getContext()).inflate(
                    R.layout.template_crumb_item, null);
            FontTextView name = item.findViewById(R.id.crumb_name);
            name.setText(backEntry.getBreadCrumbTitle());


            // The tag links the crumb to its entry; both the mismatch check above and the click
            // handler read it.
            item.setTag(backEntry);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (view.getTag() instanceof FragmentManager.BackStackEntry) {
                        FragmentManager.BackStackEntry entry = (FragmentManager.BackStackEntry) view.getTag();
                        // Flags 0 pop the entries above this one but keep the entry itself, so
                        // this crumb becomes the last.
                        fragmentManager.popBackStack(entry.getId(), 0);
                    } else if (fragmentManager.getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry firstEntry =
                                fragmentManager.getBackStackEntryAt(0);
                        fragmentManager.popBackStack(firstEntry.getId(), 0);
                    }
                }
            });
            // Only one crumb is appended per pass. Example: with entries 0..2 and crumbs for 0 and
            // 1, the pass at i = 2 inflates and appends a crumb for entry 2.
            container.addView(item);
            // Done
            break;
        }

        crumbs = container.getChildCount();

        // Ensure that there is no extra breadcrumbs
        for (; crumbs > backStackCount; crumbs--) {
            // Example: after a pop from 3 entries to 2, the loop above matches crumbs 1 and 0, and
            // this removes the crumb at index 2.
            container.removeViewAt(crumbs - 1);
        }

        for (int i = 0; i < crumbs; i++) {
            applyItemStyle(container.getChildAt(i), i >= (crumbs - 1));
        }

        // Posted because the appended crumb has not been laid out yet, so an immediate scroll
        // would stop short of the new right edge.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_RIGHT);
            }
        });
    }


    /**
     * Apply item style for breadcrumb
     * @param view BreadCrumb
     * @param active is this the current title being shown?
     */
    public void applyItemStyle(View view, boolean active) {
          TextView name = view.findViewById(R.id.crumb_name);
          ImageView arrowIcon = view.findViewById(R.id.crumb_icon);
          // Both styles use 18sp. The active crumb hides its arrow, and the inactive ones show it
          // and reset their typeface to normal.
          if (active) {
              name.setTextColor(activeColor);
              name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
              arrowIcon.setVisibility(GONE);
          } else {
              name.setTextColor(inactiveColor);
              name.setTypeface(null, Typeface.NORMAL);
              name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
              arrowIcon.setVisibility(VISIBLE);
          }
    }
}
