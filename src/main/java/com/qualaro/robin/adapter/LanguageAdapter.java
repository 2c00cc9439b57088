/*
 * Shows the store's languages in the language dialog. It reads straight from the shared static
 * list in LanguageUtils.LanguageState and keeps no copy of its own. The count, the item and the
 * row text all read that list at call time, so a change to it shows on the next layout.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.utils.LanguageUtils;

/**
 * Lists the store's languages (LanguageUtils.LanguageState.languages) in the language dialog.
 */
public class LanguageAdapter extends BaseAdapter {

    private Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // There is no null check here, so the shared list must be set before this adapter is asked
        // for its count.
        return LanguageUtils.LanguageState.languages.size();
    }

    @Override
    public Object getItem(int position) {
        return LanguageUtils.LanguageState.languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.language_title_textview))
                .setText(LanguageUtils.LanguageState.languages.get(position).getTitle());
        return convertView;
    }
}
