/*
 * Feeds a ListView with one row per pickup location, inflating item_pickup_location only when no
 * view is recycled. Each row's radio button carries the store's name and is checked only at
 * selectedPosition, while the text view joins address lines, city, region, postal code and country
 * into one line.
 */
package com.qualaro.boldsubscription.pickup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualaro.carplus.R;

import java.util.List;

/**
 * Lists the pickup stores: name and address, the selected store checked.
 */
public class PickupLocationAdapter extends BaseAdapter {

    private Context context;
    private List<PickupLocationService.Location> locations;
    /**
     * -1 checks no row until setSelectedPosition names one; a new value shows on rows drawn after
     * it.
     */
    private int selectedPosition = -1;

    public PickupLocationAdapter(Context context, List<PickupLocationService.Location> locations) {
        this.context = context;
        this.locations = locations;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return locations == null ? 0 : locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pickup_location, parent, false);
        }
        PickupLocationService.Location location = locations.get(position);
        RadioButton radioButton = convertView.findViewById(R.id.pickup_location_radio);
        radioButton.setText(location.getName());
        // A recycled row may still be checked from an earlier position, so the state is set both
        // ways on every bind.
        radioButton.setChecked(position == selectedPosition);
        ((TextView) convertView.findViewById(R.id.pickup_location_address_textview)).setText(
                location.getAddressLine1() + " " + location.getAddressLine2() + ", " + location.getCity() + ", "
                        + location.getRegion() + " " + location.getPostalCode() + ", " + location.getCountry());
        return convertView;
    }
}
