/*
 * Binds each map's "Title" and "Value" strings into an item_attribute row of a RecyclerView. The
 * list is held by reference, so changes to it show after the adapter is notified.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.carplus.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the product page's extra details (brand, sku, availability, ...), each a map with the
 * keys "Title" and "Value".
 */
public class AttributesAdapter extends RecyclerView.Adapter<AttributesAdapter.ViewHolder> {

    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public AttributesAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, because the RecyclerView
        // attaches rows itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_attribute, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A map without one of the keys passes null for that text.
        holder.titleText.setText(items.get(position).get("Title"));
        holder.valueText.setText(items.get(position).get("Value"));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView valueText;

        /**
         * The two text views are found once per holder, so binding only sets text.
         */
        ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.attribute_title_textview);
            valueText = itemView.findViewById(R.id.attribute_value_textview);
        }
    }
}
