/*
 * Lists a product's specifications in a ListView, one row per attribute with its name beside its
 * value. The attribute list arrives through setItems after construction, and null is treated as
 * empty. Name and value are read from the attribute's public fields.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.Product2;

import java.util.List;

/**
 * Lists a product's specifications: name and value.
 */
public class SpecAdapter extends BaseAdapter {

    private Context context;
    private List<Product2.Attribute> items;

    public SpecAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list by reference rather than a copy.
     */
    public void setItems(List<Product2.Attribute> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_spec, parent, false);
        }
        // Both texts are overwritten on each bind so that a recycled row shows only this
        // attribute.
        Product2.Attribute attribute = items.get(position);
        ((TextView) convertView.findViewById(R.id.spec_name_textview)).setText(attribute.name);
        ((TextView) convertView.findViewById(R.id.spec_value_textview)).setText(attribute.value);
        return convertView;
    }
}
