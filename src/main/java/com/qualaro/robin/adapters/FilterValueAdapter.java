/*
 * Backs the list of one filter group's options as check boxes. setData supplies the options and
 * says whether they are price ranges, and getView binds each option's label and checked state.
 * Ticking a box does not change the option; it only reports the position and the new state to the
 * OnValueCheckedListener. The listener's owner must update the option and rebind for the change to
 * last. Price labels are split on '-', and each numeric part goes through PriceFormatter.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.qualaro.carplus.R;
import com.qualaro.model.FilterGroup;
import com.qualaro.utils.PriceFormatter;

import java.util.List;

/**
 * The filter screen's right list: the values of the picked group as check boxes. A price group's
 * labels ("10-20") are shown as formatted prices.
 */
public class FilterValueAdapter extends BaseAdapter {

    /**
     * Called with the row position and the box's new state each time a box is toggled.
     */
    public interface OnValueCheckedListener {
        void onValueChecked(int position, boolean checked);
    }

    private Context context;
    private List<FilterGroup.Option> values;
    /**
     * When true, each label is treated as a range of numbers and shown as formatted prices.
     */
    private boolean isPrice;
    private OnValueCheckedListener listener;

    public FilterValueAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<FilterGroup.Option> values, boolean isPrice) {
        this.values = values;
        this.isPrice = isPrice;
    }

    public void setOnValueCheckedListener(OnValueCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return values == null ? 0 : values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_filter_value, parent, false);
        }
        FilterGroup.Option option = values.get(position);
        CheckBox checkBox = convertView.findViewById(R.id.filter_value_checkbox);
        // The old listener is removed first. Otherwise setChecked below would fire it on a
        // recycled box and report a change nobody made, possibly for the row that box showed
        // before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(isPrice ? formatPriceLabel(option.getLabel()) : option.getLabel());
        checkBox.setChecked(option.isChecked());
        // position is captured at each bind, so a recycled box always reports the row it currently
        // shows.
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) {
                listener.onValueChecked(position, checked);
            }
        });
        return convertView;
    }

    private String formatPriceLabel(String label) {
        // For example, "10-20" splits into "10" and "20"; each is formatted and the two are joined
        // with " - ". A label without '-' gives a single part.
        String[] parts = label.split("-");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(" - ");
            }
            try {
                builder.append(PriceFormatter.formatPrice(Float.valueOf(parts[i].trim())));
            } catch (NumberFormatException e) {
                builder.append(parts[i].trim());
            }
        }
        return builder.toString();
    }
}
