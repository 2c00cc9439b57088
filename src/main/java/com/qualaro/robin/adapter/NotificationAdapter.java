/*
 * Presents store notifications as a ListView of titles, one row each. The adapter is created with
 * a context, and the list arrives later through setItems. Before that call, or with a null list,
 * it reports no rows, and only each notification's title is shown.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.NotificationItem;

import java.util.List;

/**
 * Lists the store's notifications by title.
 */
public class NotificationAdapter extends BaseAdapter {

    private Context context;
    private List<NotificationItem> items;

    public NotificationAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference; later counts and binds read it directly.
     */
    public void setItems(List<NotificationItem> items) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.notification_title_textview)).setText(items.get(position).getTitle());
        return convertView;
    }
}
