/*
 * Fills the state picker dialog with the names of a country's states. The list is passed at
 * construction and may be swapped through setStates, and a null list yields no rows. Each row
 * shows only the state's name.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.Country;

import java.util.List;

/**
 * Lists the states of the picked country in the state picker dialog.
 */
public class StateAdapter extends BaseAdapter {

    private Context context;
    private List<Country.State> states;

    public StateAdapter(Context context, List<Country.State> states) {
        this.context = context;
        this.states = states;
    }

    /**
     * Replaces the reference only; the ListView shows the new states after it is told the data
     * changed.
     */
    public void setStates(List<Country.State> states) {
        this.states = states;
    }

    @Override
    public int getCount() {
        return states == null ? 0 : states.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Country.State object itself, so a caller can cast it back and read more than
        // the name.
        return states.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_state, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.state_name_textview)).setText(states.get(position).getName());
        return convertView;
    }
}
