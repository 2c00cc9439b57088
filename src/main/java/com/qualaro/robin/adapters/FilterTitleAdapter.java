/*
 * Backs a list of filter group names. setData hands in the groups and the index of the highlighted
 * row, and getView paints each row's name on either the selected or the normal background colour.
 * The adapter reads the caller's list directly and does not refresh itself, so the owner calls
 * setData and then notifyDataSetChanged to change the names or the highlight.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.FilterGroup;

import java.util.List;

/**
 * The filter screen's left list: one row per filter group, the selected one highlighted.
 */
public class FilterTitleAdapter extends BaseAdapter {

    private Context context;
    private List<FilterGroup> groups;
    /**
     * Position of the highlighted row. A value outside 0..count-1 leaves every row in the normal
     * colour.
     */
    private int selected;

    public FilterTitleAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<FilterGroup> groups, int selected) {
        this.groups = groups;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        // Shows zero rows until setData supplies a list, so the adapter can be attached before any
        // data exists.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they shift whenever the group list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list has no recycled view to hand back.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_filter_title, parent, false);
        }
        TextView titleText = convertView.findViewById(R.id.filter_title_textview);
        titleText.setText(groups.get(position).getName());
        // The colour is set on every bind, including the normal one, because a recycled row may
        // still carry the selected colour from another position.
        convertView.setBackgroundColor(context.getResources().getColor(position == selected ? R.color.filter_title_selected : R.color.filter_title_normal));
        return convertView;
    }
}
