/*
 * A ListView that owns its own CartListAdapter, forwards the adapter's three events to a
 * CartListener when one is set, and sizes itself to the full height of its rows. setData hands the
 * cart and catalogue lists to the adapter, refreshes it and then measures every row to set the
 * view's height, while refresh redraws and leaves the height to an AppUtils helper.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualaro.model.Product2;
import com.qualaro.utils.AppUtils;

import java.util.List;

public class CartListView extends ListView {

    private CartListener listener;
    private Context context;
    private CartListAdapter adapter;

    public interface CartListener {
        void onViewProduct(Product2 product);

        void onRemoveProduct(Product2 product, int position);

        void onCartChanged(List<Product2> cart);
    }

    public CartListView(Context context) {
        this(context, null);
    }

    public CartListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    /**
     * The adapter is built and attached here, before any listener is set; each forwarded event
     * checks for null, so events that come before setListener are dropped.
     */
    public CartListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        adapter = new CartListAdapter(this.context);
        adapter.setListener(new CartListAdapter.AdapterListener() {
            @Override
            public void onViewProduct(Product2 product) {
                if (listener != null) listener.onViewProduct(product);
            }

            @Override
            public void onRemoveProduct(Product2 product, int position) {
                if (listener != null) listener.onRemoveProduct(product, position);
            }

            @Override
            public void onCartChanged(List<Product2> cart) {
                if (listener != null) listener.onCartChanged(cart);
            }
        });
        setAdapter(adapter);
    }


    /**
     * Each row is built anew with getView(i, null, this), which for this adapter also reprices and
     * stores every item and notifies the listener. Rows are measured with unspecified size, and a
     * row that throws adds nothing. For example, 3 rows of 100px with a 2px divider give 304px.
     */
    public boolean adjustHeightToContent() {
        ListAdapter listAdapter = getAdapter();
        if (listAdapter == null)
            return false;

        int totalHeight = 0;
        int adapterCount = listAdapter.getCount();
        for (int i = 0; i < adapterCount; i++) {
            try {
                View listItem = listAdapter.getView(i, null, this);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        totalHeight += getDividerHeight() * (adapterCount - 1);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = totalHeight;
        setLayoutParams(params);
        requestLayout();

        return true;
    }

    /**
     * The adapter gets the new data before the rows are measured, so the height fits the new list.
     */
    public void setData(List<Product2> cartItems, List<Product2> products, Activity activity) {
        adapter.setData(cartItems, products, activity);
        adapter.notifyDataSetChanged();
        setItemsCanFocus(true);
        adjustHeightToContent();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
        setItemsCanFocus(true);
        AppUtils.fitListViewHeightFixedWidth(this);
    }

    public void setListener(CartListener listener) {
        this.listener = listener;
    }
}
