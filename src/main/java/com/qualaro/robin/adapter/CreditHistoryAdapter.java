/*
 * Supplies a ListView with one row per store-credit entry, showing where the credits came from,
 * when they were added and how many. All rows read from the RewardEntry list passed to the
 * constructor. No setter exists, so that list stays fixed for the adapter's lifetime, and a null
 * list yields zero rows.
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
 * Lists the store-credit history: where the credits came from, when, and how many.
 */
public class CreditHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<RewardEntry> items;

    public CreditHistoryAdapter(Context context, List<RewardEntry> items) {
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
            // Rows are reused by the ListView, so all three text fields below are rewritten on
            // every bind; otherwise a recycled row could show the previous entry's values.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_credit_history, parent, false);
        }
        RewardEntry entry = items.get(position);
        ((TextView) convertView.findViewById(R.id.credit_title_textview)).setText(entry.getCreditFrom());
        ((TextView) convertView.findViewById(R.id.credit_date_textview)).setText(entry.getCreatedAt());
        ((TextView) convertView.findViewById(R.id.credit_amount_textview)).setText(entry.getCredits());
        return convertView;
    }
}
