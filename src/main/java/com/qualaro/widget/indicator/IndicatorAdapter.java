/*
 * Draws page dots for a pager. The caller sets how many pages there are and which one is selected,
 * and each bound dot gets an oval background whose color comes from comparing its position with
 * the selection. Neither setter notifies the adapter, so the caller must call a notify method
 * after changing them before the dots redraw.
 */
package com.qualaro.widget.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.qualaro.model.AppConstants;
import com.qualaro.utils.AppUtils;

/**
 * Row of dots under an image pager: one dot per page, the selected one in the theme color.
 */
public class IndicatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private int itemCount;
    private int selectedPosition;

    public IndicatorAdapter(Context context) {
        this.context = context;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View dot = new View(context);
        // Each dot is 8 dp square with a 4 dp margin on every side, so a row of three dots spans 3
        // × 16 = 48 dp.
        int size = AppUtils.dpToPx(8);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(size / 2, size / 2, size / 2, size / 2);
        dot.setLayoutParams(params);
        return new RecyclerView.ViewHolder(dot) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(position == selectedPosition ? Color.parseColor(AppConstants.themeColor) : Color.LTGRAY);
        holder.itemView.setBackground(shape);
    }
}
