/*
 * Feeds a ListView with one row per bulk-price tier, showing the tier's minimum quantity followed
 * by a plus sign and its formatted unit price. The adapter is built with a context only, and the
 * tier list comes later through setItems. Until then the list is null and the adapter reports zero
 * rows.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.BulkDiscount;
import com.qualaro.utils.PriceFormatter;

import java.util.List;

/**
 * Lists a product's bulk prices: the minimum quantity and the unit price from it.
 */
public class BulkDiscountAdapter extends BaseAdapter {

    private Context context;
    private List<BulkDiscount> items;

    public BulkDiscountAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference, not a copy, so every later count and bind reads that
     * same list.
     */
    public void setItems(List<BulkDiscount> items) {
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
            // Inflated with attachToRoot false so that the ListView, not this call, adds the row
            // to its parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bulk_discount, parent, false);
        }
        // The string concatenation below turns the number into text, so a minimum quantity of 10
        // shows as "10+".
        BulkDiscount discount = items.get(position);
        ((TextView) convertView.findViewById(R.id.min_quantity_textview)).setText(discount.getMinQuantity() + "+");
        ((TextView) convertView.findViewById(R.id.discount_price_textview)).setText(PriceFormatter.formatPrice(discount.getPrice()));
        return convertView;
    }
}
