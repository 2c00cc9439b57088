/*
 * Shows sort labels as radio rows in the sort dialog and checks the row at selectedIndex. The
 * label list starts out empty rather than null and is replaced with setItems. The selection starts
 * at -1, so nothing is checked until setSelectedIndex is called.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.qualaro.carplus.R;

import java.util.ArrayList;

/**
 * Lists the sort labels in the sort dialog, the selected one checked.
 */
public class SortOptionAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items = new ArrayList<>();
    /**
     * -1 matches no position, so no radio is checked at first.
     */
    private int selectedIndex = -1;

    public SortOptionAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Only stores the index; rows already drawn change only when the ListView next binds them.
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        // The list starts empty, so this returns 0 before setItems is called.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sort_option, parent, false);
        }
        RadioButton radioButton = convertView.findViewById(R.id.sort_option_radio);
        radioButton.setText(items.get(position));
        radioButton.setChecked(position == selectedIndex);
        return convertView;
    }
}
