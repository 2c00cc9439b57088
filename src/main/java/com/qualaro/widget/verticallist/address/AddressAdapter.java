/*
 * Binds a list of Address objects to template rows for a ListView, and reuses row views through a
 * view holder stored in each row's tag. Each bind fills in the texts, hides the second address
 * line when it is empty, and wires the edit, delete and row taps to listeners by position. The
 * adapter keeps the selection as a single index. Tapping a selectable row stores that index, tells
 * the select listener, and redraws every row so only that row shows the selected check image.
 * setAddresses swaps in the list without notifying, so the caller must call notifyDataSetChanged
 * afterwards.
 */
package com.qualaro.widget.verticallist.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.model.Address;
import com.qualaro.carplus.R;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<Address> addresses;
    private AddressActionListener editListener;
    private AddressActionListener deleteListener;
    private AddressActionListener selectListener;
    /**
     * When false, rows hide the check image and get no row click listener.
     */
    private Boolean selectable = true;

    public interface AddressActionListener {

        public void onDelete(int position);

        public void onEdit(int position);

        public void onSelect(int position);
    }

    /**
     * -1 matches no row, so every check starts out unselected. setAddresses does not reset it, so
     * a new list still highlights the old index.
     */
    private Integer selectedPosition = -1;

    /**
     * Holds a row's child views so that a recycled row skips its findViewById calls.
     */
    static class AddressViewHolder {
        TextView nameText;
        TextView address1Text;
        TextView address2Text;
        TextView cityText;
        TextView stateText;
        TextView pincodeText;
        TextView countryText;
        TextView phoneText;
        Button editButton;
        Button deleteButton;
        LinearLayout addressLayout;
        ImageView checkImage;
    }

    public AddressAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        addresses = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is also the id, so an id names a different address once the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        AddressViewHolder holder;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is built once.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.template_address, null);
            holder = new AddressViewHolder();

            holder.nameText = convertView.findViewById(R.id.name_textview);
            holder.address1Text = convertView.findViewById(R.id.address1_textview);
            holder.address2Text = convertView.findViewById(R.id.address2_textview);
            holder.cityText = convertView.findViewById(R.id.city_textview);
            holder.countryText = convertView.findViewById(R.id.country_textview);
            holder.stateText = convertView.findViewById(R.id.state_textview);
            holder.phoneText = convertView.findViewById(R.id.phonenumber_textview);
            holder.pincodeText = convertView.findViewById(R.id.pincode_textview);
            holder.addressLayout = convertView.findViewById(R.id.address_layout);
            holder.editButton = convertView.findViewById(R.id.edit_button);
            holder.deleteButton = convertView.findViewById(R.id.delete_button);
            holder.checkImage = convertView.findViewById(R.id.check_imageview);

            convertView.setTag(holder);
        } else {
            holder = (AddressViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);

        holder.nameText.setText(address.getName());
        holder.address1Text.setText(address.getAddress1());

        // A null or empty second line hides the view. A non-empty one sets VISIBLE again, because
        // a recycled row may have been hidden for an earlier address.
        if (address.getAddress2() != null) {
            if (address.getAddress2().equals(null)) {
                holder.address2Text.setVisibility(View.GONE);
            } else if (address.getAddress2().length() == 0) {
                holder.address2Text.setVisibility(View.GONE);
            } else {
                holder.address2Text.setVisibility(View.VISIBLE);
                holder.address2Text.setText(address.getAddress2());
            }
        } else {
            holder.address2Text.setVisibility(View.GONE);
        }

        try {
            holder.cityText.setText(address.getCity());
            holder.countryText.setText(address.getCountry());
            holder.stateText.setText(address.getState());
            holder.phoneText.setText(address.getPhone());
            // A null pincode shows as empty text, so the listeners and the check mark are still set.
            holder.pincodeText.setText(address.getZip());

            // The listeners are set again on every bind, so a recycled row reports its current
            // position and not the one it was first built for.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editListener.onEdit(position);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListener.onDelete(position);
                }
            });

            // With selectedPosition 2, for example, only row 2 gets the selected drawable, and
            // every other row, recycled ones too, is reset to unselected.
            if (selectedPosition == position) {
                holder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_address_selected));
            } else {
                holder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_address_unselected));
            }

            if (selectable) {
                holder.checkImage.setVisibility(View.VISIBLE);
                holder.addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        selectedPosition = position;
                        if (selectListener != null) {
                            selectListener.onSelect(position);
                        }
                        // Redraws every visible row, so the check on the previous selection is
                        // cleared.
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertView;
    }

    public void setAddresses(List<Address> addresses, Boolean selectionRequired) {
        this.addresses = addresses;
        this.selectable = selectionRequired;
    }

    public void setEditListener(AddressActionListener listener) {
        this.editListener = listener;
    }

    public void setDeleteListener(AddressActionListener listener) {
        this.deleteListener = listener;
    }

    public void setSelectListener(AddressActionListener listener) {
        this.selectListener = listener;
    }
}
