/*
 * A ListView that owns an AddressAdapter and passes its edit, delete and select row events on to
 * listeners that the screen sets. setSource and updateAddresses load a list, refresh the adapter,
 * move to the first row and then call fitToContent. fitToContent sets the view's height to the sum
 * of its rows and dividers, so every row shows at once instead of scrolling.
 */
package com.qualaro.widget.verticallist.address;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualaro.model.Address;

import java.util.List;

public class AddressListView extends ListView {

    private AddressAdapter adapter;
    private Context context;
    private AddressSelectionListener editListener;
    private AddressSelectionListener deleteListener;
    private AddressSelectionListener selectListener;
    /**
     * This is read only in the constructor, where its initializer has already made it true, so the
     * select forwarder is installed every time.
     */
    private Boolean forwardSelection = true;

    public interface AddressSelectionListener {

        public void onDelete(int position);

        public void onEdit(int position);

        public void onSelect(int position);
    }

    public AddressListView(Context context) {
        this(context, null);
    }

    public AddressListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    /**
     * Every constructor comes here, which wires the forwarders and attaches the adapter that
     * setSource and updateAddresses need.
     */
    public AddressListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        adapter = new AddressAdapter(this.context);
        if (forwardSelection) {
            adapter.setSelectListener(new AddressAdapter.AddressActionListener() {
                @Override
                public void onEdit(int position) {
                }

                @Override
                public void onDelete(int position) {
                }

                @Override
                public void onSelect(int position) {
                    // A null selectListener drops the select event. The delete and edit forwarders
                    // below call their listeners directly, so those listeners must be set before a
                    // tap.
                    if (selectListener != null)
                        selectListener.onSelect(position);
                }
            });
        }
        adapter.setDeleteListener(new AddressAdapter.AddressActionListener() {
            @Override
            public void onEdit(int position) {
            }

            @Override
            public void onDelete(int position) {
                deleteListener.onDelete(position);
            }

            @Override
            public void onSelect(int position) {
            }
        });
        adapter.setEditListener(new AddressAdapter.AddressActionListener() {
            @Override
            public void onEdit(int position) {
                editListener.onEdit(position);
            }

            @Override
            public void onDelete(int position) {
            }

            @Override
            public void onSelect(int position) {
            }
        });
        setAdapter(adapter);
    }

    // Resizes the list so that all rows are shown without scrolling
    public boolean fitToContent() {

        ListAdapter adapter = getAdapter();
        // A view made in code has no layout params until it is added to a parent.
        if (adapter != null && getLayoutParams() != null) {

            int numberOfItems = adapter.getCount();
            int totalHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                try {
                    // Each row is built fresh with no recycled view and measured with no limits,
                    // so its natural height is added. This also binds every row and sets its
                    // listeners.
                    View item = adapter.getView(itemPos, null, this);
                    item.measure(0, 0);
                    totalHeight += item.getMeasuredHeight();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Dividers sit only between rows. For example, 3 rows of 120 px with 2 px dividers
            // give 360 + 2 * 2 = 364 px, and no rows give 0 px.
            int totalDividersHeight = getDividerHeight() * Math.max(numberOfItems - 1, 0);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = totalHeight + totalDividersHeight;
            setLayoutParams(params);
            requestLayout();
            return true;
        }

        // false means nothing was resized, because there is no adapter or there are no layout
        // params yet.
        return false;
    }

    public void setSource(List<Address> addresses) {
        updateAddresses(addresses, true);
    }

    /**
     * addresses must not be null, since size() is called on it. The adapter keeps the same list
     * object.
     */
    public void updateAddresses(List<Address> addresses, Boolean selectionEnabled) {
        forwardSelection = selectionEnabled;
        adapter.setAddresses(addresses, selectionEnabled);
        adapter.notifyDataSetChanged();

        if (addresses.size() > 0) {
            setSelection(0);
        }

        // Lets focusable children, such as the edit and delete buttons inside each row, take
        // focus.
        setItemsCanFocus(true);
        fitToContent();
    }

    public void setOnEditButtonClickedListener(AddressSelectionListener listener) {
        this.editListener = listener;
    }

    public void setOnDeleteButtonClickedListener(AddressSelectionListener listener) {
        this.deleteListener = listener;
    }

    public void setOnAddressSelectedListener(AddressSelectionListener listener) {
        this.selectListener = listener;
    }
}
