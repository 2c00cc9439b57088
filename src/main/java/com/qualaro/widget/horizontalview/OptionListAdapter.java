/*
 * Feeds a list of option values, showing each value's name with a check icon. In multi-select mode
 * a row is checked when its position, as a string, is in selectedKeys. Otherwise it is checked
 * only when its position equals selectedIndex. updateOptions swaps the data and selection without
 * notifying, so the list redraws only after the caller calls notifyDataSetChanged.
 */
package com.qualaro.widget.horizontalview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualaro.model.OptionValue;
import com.qualaro.model.ProductOption;
import com.qualaro.carplus.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class OptionListAdapter extends BaseAdapter {

    /**
     * -1 matches no position, so no row is checked in single-select mode until a selection is
     * given.
     */
    int selectedIndex = -1;
    boolean multiSelect = false;
    private Context context;
    private List<ProductOption> options = new ArrayList<>();
    private List<OptionValue> items = new ArrayList<>();
    /**
     * Keys are row positions written as decimal strings, e.g. row 3 is "3".
     */
    private List<String> selectedKeys = new ArrayList<>();

    public OptionListAdapter(Context context, List<OptionValue> items,
                             Boolean isMultiselect, List<String> selectedKeys, List<ProductOption> options) {
        this.context = context;
        this.items = items;
        // The Boolean is unboxed here, so a null argument throws NullPointerException.
        this.multiSelect = isMultiselect;
        this.options = options;
        this.selectedKeys = selectedKeys;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    /**
     * Context.getDrawable(int) needs API 21, which the lint suppression covers.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        RowHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated and its holder created only when there is no recycled view to reuse. A
        // recycled view's holder comes back from its tag.
        if (convertView == null) {
            assert inflater != null;
            // Inflating with a null parent means the row root's layout attributes from XML are not
            // applied.
            view = inflater.inflate(R.layout.custom_option_repeatlist, null);

            holder = new RowHolder();
            holder.text = view.findViewById(R.id.custom_txt);
            holder.icon = view.findViewById(R.id.image_icon);
            view.setTag(holder);
        } else
            holder = (RowHolder) view.getTag();

        holder.text.setText(items.get(position).getName());
        if (multiSelect) {
            String key = "" + position;
            if (selectedKeys.contains(key)) {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.checkmark_green));
            } else {
                // A transparent color resource stands in as the drawable, so the icon slot keeps
                // its place but shows nothing.
                holder.icon.setImageDrawable(context.getDrawable(R.color.transparent));
            }
        } else {
            if (position == selectedIndex) {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.checkmark_green));
            } else {
                holder.icon.setImageDrawable(context.getDrawable(R.color.transparent));
            }

        }
        return view;
    }

    public void updateOptions(List<OptionValue> items, int selectedIndex, List<String> selectedKeys) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.selectedKeys = selectedKeys;
    }

    /**
     * Caches the row's text and icon views so that recycled rows skip findViewById.
     */
    class RowHolder {
        FontTextView text;
        ImageView icon;
    }

}
