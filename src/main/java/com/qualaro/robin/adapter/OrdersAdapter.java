/*
 * Binds the customer's orders to a RecyclerView, one row each with order number, date, status and
 * formatted total. Rows are inflated once per holder in onCreateViewHolder. The holder looks up
 * its four text views at that time, so onBindViewHolder only sets text. The order list is fixed at
 * construction.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.Order;
import com.qualaro.utils.PriceFormatter;

import java.util.List;

/**
 * Lists the customer's orders: number, date, status and total.
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

    private Context context;
    private List<Order> orders;

    public OrdersAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches holder views itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled across positions, so every field is set on each bind.
        Order order = orders.get(position);
        holder.numberText.setText(order.getOrderNumber());
        holder.dateText.setText(order.getDate());
        holder.statusText.setText(order.getStatus());
        holder.totalText.setText(PriceFormatter.formatPrice(order.getTotal()));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items, so onBindViewHolder is never called against it.
        return orders == null ? 0 : orders.size();
    }

    /**
     * Caches the four text views found once in the constructor, which saves a findViewById per
     * field on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        TextView dateText;
        TextView statusText;
        TextView totalText;

        ViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.order_number_textview);
            dateText = itemView.findViewById(R.id.order_date_textview);
            statusText = itemView.findViewById(R.id.order_status_textview);
            totalText = itemView.findViewById(R.id.order_total_textview);
        }
    }
}
