/*
 * Backs a ListView of delivery lines, each pairing a status icon with a message. The owner
 * supplies the list through setItems after construction, and a null list counts as empty. The icon
 * depends only on the item's availability flag, so the adapter keeps no per-row state of its own.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.DeliveryPromiseItem;

import java.util.List;

/**
 * Lists delivery lines (delivery promise, pincode check): a tick or a cross, then the message.
 */
public class DeliveryInfoAdapter extends BaseAdapter {

    private Context context;
    private List<DeliveryPromiseItem> items;

    public DeliveryInfoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list by reference; getCount and getView read it again on every layout
     * pass.
     */
    public void setItems(List<DeliveryPromiseItem> items) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_delivery_info, parent, false);
        }
        // Both branches of the ternary below set an image, so a recycled row never keeps the icon
        // of the item it last showed. Available items get the available drawable and all others
        // the unavailable one.
        DeliveryPromiseItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.delivery_status_imageview))
                .setImageResource(item.isAvailable() ? R.drawable.ic_delivery_available : R.drawable.ic_delivery_unavailable);
        ((TextView) convertView.findViewById(R.id.delivery_message_textview)).setText(item.getMessage());
        return convertView;
    }
}
