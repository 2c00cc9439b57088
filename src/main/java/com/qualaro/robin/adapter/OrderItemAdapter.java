/*
 * Renders the line items of an order as ListView rows, each with an image, name, quantity and
 * price. The adapter is built with a context, and the products are passed in through setItems.
 * Each bind then reads the product at its position, formats the price through PriceFormatter and
 * loads the image through ImageLoader. It keeps no state beyond the list.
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
import com.qualaro.model.Product2;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceFormatter;

import java.util.List;

/**
 * Lists the items of an order (summary, success screen): image, name, quantity and price.
 */
public class OrderItemAdapter extends BaseAdapter {

    private Context context;
    private List<Product2> items;

    public OrderItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the reference only; a null list, as before the first call, counts as empty.
     */
    public void setItems(List<Product2> items) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_order_item, parent, false);
        }
        Product2 item = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_name_textview)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.item_quantity_textview)).setText("x " + item.getQuantity());
        ((TextView) convertView.findViewById(R.id.item_price_textview)).setText(PriceFormatter.formatPrice(item.getSellingPrice()));
        ImageView imageView = convertView.findViewById(R.id.item_imageview);
        // The loader runs only when the product has a non-empty image URL; a null or empty URL
        // skips it.
        if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
            ImageLoader.with(context).load(item.getImageUrl()).into(imageView);
        }
        return convertView;
    }
}
