/*
 * Fills a ListView with one row per discount code, showing the code text beside its amount. Rows
 * are read from the RewardEntry list supplied at construction, and only the code and amount fields
 * are used. A null list gives an empty view.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.RewardEntry;

import java.util.List;

/**
 * Lists the customer's discount codes with their amounts.
 */
public class DiscountCodeAdapter extends BaseAdapter {

    private Context context;
    private List<RewardEntry> items;

    public DiscountCodeAdapter(Context context, List<RewardEntry> items) {
        this.context = context;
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
            // A row is inflated only when the ListView has none to recycle; otherwise the old row
            // is reused and its two texts are overwritten below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_discount_code, parent, false);
        }
        RewardEntry entry = items.get(position);
        ((TextView) convertView.findViewById(R.id.discount_code_textview)).setText(entry.getCode());
        ((TextView) convertView.findViewById(R.id.discount_amount_textview)).setText(entry.getAmount());
        return convertView;
    }
}
