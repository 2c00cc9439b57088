/*
 * Binds the values of one product option into bordered chips in a RecyclerView. Each bind builds a
 * fresh GradientDrawable and styles the chip as sold out, selected or available. The selection is
 * a single position in selectedPosition that updateSelection sets or toggles off; updateSelection
 * does not notify the adapter, so the caller must refresh it afterwards. The compact flag, fixed
 * in the constructor, changes the chip layout when each view holder is created.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualaro.model.AppConstants;
import com.qualaro.model.OptionValue;
import com.qualaro.carplus.R;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

public class OptionValueAdapter extends RecyclerView.Adapter<OptionValueAdapter.OptionViewHolder> {
  Context context;
  private List<OptionValue> optionValues;
  private boolean compact = false;
  /**
   * Which option of the product these values belong to; it decides whether sold-out styling
   * applies.
   */
  private int optionIndex = -1;

  public class OptionViewHolder extends RecyclerView.ViewHolder {
    FontTextView valueText;
    LinearLayout parentLayout;

    public OptionViewHolder(View v) {
      super(v);
      valueText = v.findViewById(R.id.tv_option_values);
      parentLayout = v.findViewById(R.id.parent);
      try {
        // The holder is an inner class and reads the adapter's compact flag, which the constructor
        // sets before any holder exists.
        if (compact) {
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          parentLayout.setLayoutParams(layoutParams);

          valueText.setGravity(4);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  public OptionValueAdapter(
      Context context, List<OptionValue> optionValues, boolean compact, int optionIndex) {
    super();
    this.optionValues = optionValues;
    this.context = context;
    this.compact = compact;
    this.optionIndex = optionIndex;
  }

  @Override
  public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.template_option_values, parent, false);
    return new OptionViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(OptionViewHolder holder, int position) {

    OptionValue optionValue = optionValues.get(position);
    holder.valueText.setText(optionValue.getName());
    // A new drawable on each bind keeps chips from sharing border or fill state.
    GradientDrawable gd = new GradientDrawable();
    gd.setStroke(dpToPx(1), Color.BLACK);
    gd.setCornerRadius(dpToPx(2));
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    holder.valueText.setLayoutParams(layoutParams);

    // Sold-out styling is turned off only when the platform is Shopify and optionIndex is not 1;
    // for example, Shopify with optionIndex 0 gives false.
    boolean allowSoldOutStyle =
        (AppConstants.platform.equals("Shopify") && optionIndex != 1) ? false : true;
    // Sold out takes priority over selected, so a selected sold-out value still looks sold out
    // when the styling is allowed.
    if (optionValue.isSoldOut() && allowSoldOutStyle) {
      gd.setStroke(dpToPx(1), context.getResources().getColor(R.color.option_sold_out_color));
      String alphaRemoved = Integer.toHexString(Color.parseColor(AppConstants.secondaryColor));
      int ARGBColor = Color.parseColor("#ff" + alphaRemoved.substring(2, alphaRemoved.length()));
      gd.setColor(context.getResources().getColor(R.color.option_sold_out_color));
      holder.valueText.setTextColor(
          context.getResources().getColor(R.color.option_sold_out_text_color));
      holder.valueText.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
      holder.valueText.setPaintFlags(
          holder.valueText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    // If selected, change style
    else if (position == selectedPosition) {
      gd.setStroke(dpToPx(1), Color.parseColor(AppConstants.selectedOptionColor));
      // Replaces the first two hex digits, the alpha, with ff so the fill is opaque: #801E88E5
      // gives "801e88e5", then "1e88e5", then #ff1e88e5.
      String alphaRemoved = Integer.toHexString(Color.parseColor(AppConstants.selectedOptionColor));
      int ARGBColor = Color.parseColor("#ff" + alphaRemoved.substring(2, alphaRemoved.length()));
      gd.setColor(ARGBColor);
      holder.valueText.setTextColor(context.getResources().getColor(R.color.white));
      holder.valueText.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
      // Clears any strike-through a recycled sold-out chip still carries.
      holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() &
          (~Paint.STRIKE_THRU_TEXT_FLAG));

    }
    // Set option styling if option available and not selected
    else {
      gd.setStroke(dpToPx(1), context.getResources().getColor(R.color.gray_text_extra_light));
      gd.setColor(Color.WHITE);
      holder.valueText.setTextColor(context.getResources().getColor(R.color.secondary_text_color));
      holder.valueText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() &
          (~Paint.STRIKE_THRU_TEXT_FLAG));

    }
    holder.parentLayout.setBackground(gd);
  }
  @Override
  public int getItemCount() {
    return optionValues.size();
  }

  public int selectedPosition = -1;

  /**
   * Uses the system display density and rounds to the nearest pixel: 1 dp at density 2.75 gives
   * 2.75 + 0.5 = 3.25, which becomes 3.
   */
  public static int dpToPx(int value) {

    return (int) (value * Resources.getSystem().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Also replaces the value list and the option index; choosing the position that is already
   * selected clears the selection, so selecting 2 twice ends at -1.
   */
  public void updateSelection(List<OptionValue> optionValues, int position, int index) {
    this.optionIndex = index;
    this.optionValues = optionValues;
    if (selectedPosition == position) {
      selectedPosition = -1;
    } else {
      selectedPosition = position;
    }
  }
}
