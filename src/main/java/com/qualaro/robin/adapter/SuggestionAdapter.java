/*
 * Shows suggestion strings as text rows in a ListView. The adapter is built with only a context,
 * and setSuggestions supplies the list. Until then, or when given null, it reports zero rows, and
 * each row's text is the string at its position, unchanged.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;

import java.util.List;

/**
 * Lists the recent keywords offered as suggestions.
 */
public class SuggestionAdapter extends BaseAdapter {

    private Context context;
    private List<String> suggestions;

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    public void setSuggestions(List<String> suggestions) {
        // Keeps the caller's list by reference, so later changes to that list appear on the next
        // layout pass.
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_suggestion, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.suggestion_textview)).setText(suggestions.get(position));
        return convertView;
    }
}
