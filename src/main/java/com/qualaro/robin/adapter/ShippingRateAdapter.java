/*
 * Shows a checkout's shipping rates as radio rows, each with a title and a formatted price. The
 * row whose position equals selectedPosition is the one checked. The selection is tracked as a
 * position in the adapter, not in the radio buttons, so it holds across row recycling.
 * setSelectedPosition moves the check and refreshes the list at once.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.ShippingRate;
import com.qualaro.utils.PriceFormatter;

import java.util.List;

/**
 * Lists a checkout's shipping rates, the selected one checked.
 */
public class ShippingRateAdapter extends BaseAdapter {

    private Context context;
    private List<ShippingRate> rates;
    /**
     * Starts at 0, so the first rate shows as chosen before any call to setSelectedPosition.
     */
    private int selectedPosition = 0;

    public ShippingRateAdapter(Context context, List<ShippingRate> rates) {
        this.context = context;
        this.rates = rates;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Makes every visible row rebind, so the old row unchecks and the new one checks.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rates == null ? 0 : rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_shipping_rate, parent, false);
        }
        ShippingRate rate = rates.get(position);
        RadioButton radioButton = convertView.findViewById(R.id.shipping_rate_radio);
        radioButton.setText(rate.getTitle());
        // Set on every bind, whether true or false, so a recycled row never carries over another
        // position's check. With a selection of 2, only the row at position 2 is checked.
        radioButton.setChecked(position == selectedPosition);
        ((TextView) convertView.findViewById(R.id.shipping_rate_price_textview)).setText(PriceFormatter.formatPrice(rate.getPrice()));
        return convertView;
    }
}
