/*
 * Displays search keywords as single-line text rows in a ListView. The list can be passed at
 * construction and swapped later with setKeywords. Either value may be null, which the count
 * treats as no rows, and each row's text is exactly the string at that position.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;

import java.util.ArrayList;

/**
 * Lists the keywords a search returned.
 */
public class KeywordAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> keywords;

    public KeywordAdapter(Context context, ArrayList<String> keywords) {
        this.context = context;
        this.keywords = keywords;
    }

    /**
     * Swaps the reference only; the ListView re-reads the count and rows after it is told the data
     * changed.
     */
    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public int getCount() {
        return keywords == null ? 0 : keywords.size();
    }

    @Override
    public Object getItem(int position) {
        return keywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_keyword, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.keyword_textview)).setText(keywords.get(position));
        return convertView;
    }
}
